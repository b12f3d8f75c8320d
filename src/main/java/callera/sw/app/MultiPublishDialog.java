/*
 * Builds a dialog that lists publish targets as a vertical column of clickable labels. Each label
 * pairs an icon with a bold title and a small grey description. Hovering a label swaps its blank
 * 1-pixel border for a 1-pixel line border. Pressing a label calls the matching publish method on
 * SW.get().getApp() and then hides the dialog. The only button cancels, which also just hides the
 * dialog. The standalone target is left out of the column in education mode.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

public final class MultiPublishDialog extends CalleraDialog
{
    private final static LanguagePack lang = LanguagePack.get();
    /**
     * Fixed size handed to the base dialog. The column is not in a scroll pane, so every label and
     * strut must fit inside these bounds, and the glue at the end takes up any leftover height.
     */
    private final static int WIDTH=420, HEIGHT=570;
    
    public MultiPublishDialog()
    {
        super(SW.get(), lang.get("publish.title"), WIDTH, HEIGHT, false);
        
        // Outside macOS the dialog background is set to the editor colour; on macOS it keeps its
        // default.
        if(!Util.isMacOSX())
        {
            setBackground(Theme.EDITOR_BG_COLOR);
        }
        
        // The content is built here by an explicit call and placed in the centre region before the
        // dialog is shown.
        add(createContentPanel(), BorderLayout.CENTER);
        
        // The close button is hidden, so the dialog is left only by pressing a target or the
        // cancel button; showing comes last, after the dialog is fully built.
        hideCloseButton();
        setVisible(true);
    }

    @Override
    public JComponent createContentPanel()
    {
        JPanel panel = new JPanel();
        // Children stack top to bottom in the order they are added, so the add calls below set the
        // on-screen order of the targets.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Theme.LIGHT_BG_COLOR);
        
        JLabel label = new JLabel("", JLabel.LEFT);
        label.setText(HTML.wrap(lang.get("publish.subtitle")));
        label.setForeground(Theme.TEXT_COLOR);
        
        // 20 px margin on all four sides of the column.
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel.add(label);
        // A 35 px gap under the subtitle; the later groups get the same 35 px from a 20 px strut
        // followed by a 15 px strut.
        panel.add(Box.createVerticalStrut(35));
        
        // Flash
        
        JLabel flashLabel = new JLabel(HTML.wrap
        (
            lang.get("publish.flash.title") + "<br>" + 
            new HTML(lang.get("publish.flash.desc")).fontSizeAndColor(2, "#aaaaaa")
        ));
        
        // Every target label below repeats this recipe: HTML text made of the title, a line break
        // and the description at font size 2 in grey, plus an icon, a 13 px icon-to-text gap, the
        // theme text colour and the bold title font.
        flashLabel.setIcon(Loader.loadIcon("res/global/flash.png"));
        flashLabel.setFont(Fonts.getTitleBoldFont());
        flashLabel.setIconTextGap(13);
        flashLabel.setForeground(Theme.TEXT_COLOR);
		// The blank 1 px border reserves exactly the space the 1 px hover line border uses, so the
		// text does not move when the border swaps on enter and exit.
		flashLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.add(flashLabel);
        panel.add(Box.createVerticalStrut(20));
        
        // The listener refers to the local label, which works because the variable is never
        // reassigned.
        flashLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
			{
				// Color.brighter() divides each RGB component by 0.7, capped at 255, so two calls
				// turn a component of 40 into 57 and then 81.
				flashLabel.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
			}
			
			public void mouseExited(MouseEvent e)
			{
				flashLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
            
            public void mousePressed(MouseEvent e)
            {
                // The action runs on mouse press rather than on click, and the publish call runs
                // before the dialog hides.
                SW.get().getApp().publishFlashHX();
                setVisible(false);
            }
        });
        
        //HTML5
        JLabel html5Label = new JLabel(HTML.wrap
        (
            "HTML5<br>" + 
            new HTML("Exports as a ZIP containing a webpage.").fontSizeAndColor(2, "#aaaaaa")
        ));
        
        html5Label.setIcon(Loader.loadIcon("res/global/html5.png"));
        html5Label.setIconTextGap(13);
        html5Label.setForeground(Theme.TEXT_COLOR);
        html5Label.setFont(Fonts.getTitleBoldFont());
		html5Label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.add(html5Label);
        panel.add(Box.createVerticalStrut(20));
        
        html5Label.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
			{
				html5Label.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
			}
			
			public void mouseExited(MouseEvent e)
			{
				html5Label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
            
            public void mousePressed(MouseEvent e)
            {
                SW.get().getApp().publishHTML5HX();
                setVisible(false);
            }
        });
        
        //Mobile
        panel.add(Box.createVerticalStrut(15));
        JLabel iosLabel = new JLabel(HTML.wrap
        (
            lang.get("publish.ios.app.title") + "<br>" + 
            new HTML(lang.get("publish.ios.app.desc")).fontSizeAndColor(2, "#aaaaaa")
        ));
        
        // Starts the mobile group; the extra 15 px strut added just before it stacks with the 20
        // px strut after HTML5, giving a 35 px gap.
        iosLabel.setIcon(Loader.loadIcon("res/prefs/mobile.png"));
        iosLabel.setIconTextGap(13);
        iosLabel.setForeground(Theme.TEXT_COLOR);
        iosLabel.setFont(Fonts.getTitleBoldFont());
		iosLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.add(iosLabel);
        panel.add(Box.createVerticalStrut(20));
        
        iosLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
			{
				iosLabel.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
			}
			
			public void mouseExited(MouseEvent e)
			{
				iosLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
            
            public void mousePressed(MouseEvent e)
            {
                SW.get().getApp().publishIOSHX();
                setVisible(false);
            }
        });
        
        //Android
        JLabel androidLabel = new JLabel(HTML.wrap
        (
            "Android<br>" + 
            new HTML("Exports to a signed APK bundle.").fontSizeAndColor(2, "#aaaaaa")
        ));
        
        androidLabel.setIcon(Loader.loadIcon("res/global/droid.png"));
        androidLabel.setIconTextGap(13);
        androidLabel.setForeground(Theme.TEXT_COLOR);
        androidLabel.setFont(Fonts.getTitleBoldFont());
		androidLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.add(androidLabel);
        panel.add(Box.createVerticalStrut(20));
        
        androidLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
			{
				androidLabel.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
			}
			
			public void mouseExited(MouseEvent e)
			{
				androidLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
            
            public void mousePressed(MouseEvent e)
            {
                SW.get().getApp().publishAndroidHX();
                setVisible(false);
            }
        });
        
        //EXE
        panel.add(Box.createVerticalStrut(15));
        JLabel standaloneLabel = new JLabel(HTML.wrap
        (
            lang.get("publish.standalone.title") + "<br>" + 
            new HTML(lang.get("publish.standalone.desc")).fontSizeAndColor(2, "#aaaaaa")
        ));
        
        standaloneLabel.setIcon(Loader.loadIcon("res/global/exe.png"));
        standaloneLabel.setFont(Fonts.getTitleBoldFont());
        standaloneLabel.setIconTextGap(13);
        standaloneLabel.setForeground(Theme.TEXT_COLOR);
		standaloneLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	
		// Standalone is hidden in education mode
		if ( !Session.instance().isEducationMode())
		{
			// In education mode neither this label nor its 20 px strut is added, so the gap
			// between Android and arcade becomes 20 + 15 + 15 = 50 px instead of 35 px on each
			// side of the standalone label. The listener below is attached either way.
			panel.add(standaloneLabel);
			panel.add(Box.createVerticalStrut(20));
		}
		
        standaloneLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
			{
				standaloneLabel.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
			}
			
			public void mouseExited(MouseEvent e)
			{
				standaloneLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
            
            public void mousePressed(MouseEvent e)
            {
                SW.get().getApp().publishStandaloneHX();
                setVisible(false);
            }
        });
        
        //ARCADE
        panel.add(Box.createVerticalStrut(15));
        JLabel arcadeLabel = new JLabel(HTML.wrap
        (
            lang.get("publish.arcade.title") + "<br>" + 
            new HTML(lang.get("publish.arcade.desc")).fontSizeAndColor(2, "#aaaaaa")
        ));
        
        arcadeLabel.setIcon(Loader.loadIcon("res/global/icon32.png"));
        arcadeLabel.setIconTextGap(13);
        arcadeLabel.setForeground(Theme.TEXT_COLOR);
        arcadeLabel.setFont(Fonts.getTitleBoldFont());
		arcadeLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.add(arcadeLabel);
        panel.add(Box.createVerticalStrut(20));
        
        arcadeLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
			{
				arcadeLabel.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
			}
			
			public void mouseExited(MouseEvent e)
			{
				arcadeLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
            
            public void mousePressed(MouseEvent e)
            {
                SW.get().getApp().publishArcadeHX();
                setVisible(false);
            }
        });
        
        //CALLERA CHROME
        JLabel chromeLabel = new JLabel(HTML.wrap
        (
            lang.get("publish.chrome.title") + "<br>" + 
            new HTML(lang.get("publish.chrome.desc")).fontSizeAndColor(2, "#aaaaaa")
        ));
        
        // No extra strut comes before this label, so it follows the arcade label at the plain 20
        // px spacing.
        chromeLabel.setIcon(Loader.loadIcon("res/global/goog.png"));
        chromeLabel.setIconTextGap(13);
        chromeLabel.setForeground(Theme.TEXT_COLOR);
        chromeLabel.setFont(Fonts.getTitleBoldFont());
        chromeLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.add(chromeLabel);
        panel.add(Box.createVerticalStrut(20));
        
        chromeLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
			{
				chromeLabel.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
			}
			
			public void mouseExited(MouseEvent e)
			{
				chromeLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
            
            public void mousePressed(MouseEvent e)
            {
                SW.get().getApp().publishToChromeHX();
                setVisible(false);
            }
        });
        
        // The glue absorbs the remaining height of the 570 px dialog, which keeps the targets
        // packed at the top.
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    @Override
    public JPanel createButtonPanel()
    {
        // Despite its name, this is the dialog's only button, and it carries the cancel action.
        JButton okButton = new GroupButton(0);
        okButton.setAction(new AbstractAction(lang.get("globals.cancel"))
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });
        
        return ButtonBarFactory.createButtonBar(this, new JButton[] { okButton }, 1);
    }

    @Override
    public void cancel()
    {
        // Only hides the dialog. No result is stored, so a caller cannot tell a cancel apart from
        // a pressed target.
        setVisible(false);
    }
}
