package PACKAGENAME;

class CLASSNAME
{
	public function new()
	{
	}
}
