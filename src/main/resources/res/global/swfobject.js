// Puts a Flash movie in the page in place of an element.
var swfobject = {
	embedSWF: function(url, id, width, height) {
		var old = document.getElementById(id);
		var obj = document.createElement("object");
		obj.setAttribute("type", "application/x-shockwave-flash");
		obj.setAttribute("data", url);
		obj.setAttribute("width", width);
		obj.setAttribute("height", height);
		obj.id = id;
		var param = document.createElement("param");
		param.setAttribute("name", "movie");
		param.setAttribute("value", url);
		obj.appendChild(param);
		while (old.firstChild) obj.appendChild(old.firstChild);
		old.parentNode.replaceChild(obj, old);
	}
};
