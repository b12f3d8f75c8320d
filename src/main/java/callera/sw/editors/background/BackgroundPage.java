/*
 * Builds a Swing editor for one background model. It has a centered preview, a right-hand column
 * for scroll velocity, repeat, parallax and size, a frame list on the left, and a bottom bar of
 * frame actions. Everything is built in showWindow, and the center panel must exist before the
 * editor column, because that column ends by calling refreshEnableSize, which can call
 * refreshPreview. Width, height and the repeat flag reach the model while the user edits;
 * velocities, parallax factors and the resized flag are written only by save, after verify passes.
 * Frame commands arrive through actionPerformed, and dispose detaches this page from every action
 * copy it listens to.
 */
package callera.sw.editors.background;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.data.Frame;
import callera.sw.editors.actor.appearance.ImageSelection;
import callera.sw.editors.animation.AnimationEditor;
import callera.sw.editors.animation.FrameEditDialog;
import callera.sw.editors.animation.FrameImportDialog;
import callera.sw.editors.animation.MultiFrameEditDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarHandler;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.gfx.ImageUtil;

/**
 * Acts as listener for its own action copies and as the FieldVerifier that each AutoVerifyField
 * here is built with, so text checks come back to verifyText.
 */
@SuppressWarnings("unchecked")
public final class BackgroundPage extends JPanel
		implements ActionListener, ButtonBarHandler, FieldVerifier
{
    private static final Logger log = Logger.getLogger(BackgroundPage.class);

    /**
     * Preferred widths of the west frame list and the east editor column. BorderLayout uses only
     * the width of side components and stretches their height, so the height of 1 passed with
     * these widths has no effect.
     */
    private static final int LEFT_WIDTH = 200;
    private static final int RIGHT_WIDTH = 240;
    
    private static final LanguagePack lang = LanguagePack.get();
	
	private JPanel framePanel;
	private JPanel editorPanel;
    private JPanel centerPanel;
	private AnimationEditor animPanel;
	private PreviewPanel previewPanel;
    private JScrollPane scroller;
	
	/**
	 * The background being edited; read directly by PreviewPanel, the refresh methods and save,
	 * and set to null by dispose.
	 */
	private EditableBackground model;
	
	/**
	 * Frame actions shown on the bottom bar and in menus; they must exist before createBottomBar,
	 * because each button is configured from one of them.
	 */
	private SAction addFrame;
	private SAction editFrame;
	private SAction removeFrame;
    private SAction addFrameExternal;
    private final BackgroundTab tab;
    
    /**
     * Copied and listened to like the frame actions, and released again in dispose.
     */
    private SAction rename;
    private SAction resize;
    private SAction scroll;
    private SAction preview;
    
    /**
     * Velocity fields hold magnitudes only; the sign comes from the direction buttons when saving.
     */
    private AutoVerifyField xField;
    private AutoVerifyField yField;
    private AutoVerifyField wField;
    private AutoVerifyField hField;
    
    private AutoVerifyField xParaField;
    private AutoVerifyField yParaField;
    
    /**
     * Parallax rows and titles, shown only while the background repeats.
     */
    private JPanel xParaRow, yParaRow;
    private JLabel parallaxTitle, xParaScrollTitle, yParaScrollTitle;
	
	private TabGroupButton xDirectionLeft;
	private TabGroupButton xDirectionRight;
	private TabGroupButton yDirectionUp;
	private TabGroupButton yDirectionDown;
    private JCheckBox enableSize;
    private JCheckBox enableRepeat;

	/**
	 * The model is assigned before showWindow because PreviewPanel and every field initializer
	 * read it.
	 */
	public BackgroundPage(BackgroundTab tab, EditableBackground background)
    {
        this.tab = tab;
        
		model = background;
		showWindow();
	}
    
    /**
     * Marks the owning document as changed; does nothing when there is no tab or the tab has no
     * document.
     */
    public void setDirty()
    {
        if(tab != null && tab.getDocument() != null)
        {
            tab.getDocument().markAsDirty();
        }
    }
	
	public EditableBackground getWorkingModel()
	{
		return model;
	}

    /**
     * Unlike setDirty, this assumes tab is non-null; createFramePanel calls it during
     * construction.
     */
    public CalleraDoc getDocument()
    {
        return tab.getDocument();
    }
	
    @SuppressWarnings({"unchecked"})
	private void showWindow()
    {
    	setLayout(new BorderLayout());
    	    	
    	// Actions come first because createBottomBar hands them to buttons.
    	initActions();
        
        // Center before editor: createEditorPanel ends with refreshEnableSize, which may call
        // refreshPreview and so needs previewPanel.
        add(createCenterPanel(), BorderLayout.CENTER);
		add(createEditorPanel(), BorderLayout.EAST);
		add(createFramePanel(), BorderLayout.WEST);
		add(createBottomBar(), BorderLayout.SOUTH);
		
		verify();
	}
	
    public JPanel createCenterPanel()
    {
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBackground(Theme.LIGHT_BG_COLOR);
        
        // A 20-pixel empty margin outside a 1-pixel line frames the scrollable preview.
        centerPanel.setBorder
		(
			BorderFactory.createCompoundBorder
			(
				BorderFactory.createEmptyBorder(20, 20, 20, 20),
				BorderFactory.createLineBorder(Theme.BORDER_COLOR, 1)
			)
		);
        
        // Assigns previewPanel and scroller inline; the PreviewPanel constructor sizes itself from
        // the model.
        centerPanel.add(scroller = UI.createScrollPane(previewPanel = new PreviewPanel()));
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        return centerPanel;
    }

    /**
     * Canvas whose preferred and minimum size equal the model's size, so the scroll pane can
     * scroll over the whole background.
     */
    private class PreviewPanel extends JPanel
    {
        public PreviewPanel()
        {
            setBackground(Theme.LIGHT_BG_COLOR.brighter());
            resize();
        }

        /**
         * Only sets sizes; a caller must revalidate afterwards, as refreshPreview does, for the
         * scroll pane to notice.
         */
        public void resize()
        {
            setPreferredSize(new Dimension(model.getWidth(), model.getHeight()));
            setMinimumSize(new Dimension(model.getWidth(), model.getHeight()));
        }

        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // Draws the animation's current image stretched to the model size and centered. A
            // panel 600 wide with a model 400 wide gives x = 300 - 200 = 100; integer division
            // drops an odd half pixel.
            g.drawImage(model.getAnimation().getCurrentImage(), getSize().width / 2 - model.getWidth() / 2, getSize().height / 2 - model.getHeight() / 2, model.getWidth(), model.getHeight(), null);
        }
    }

    /**
     * Re-reads the size from the model, revalidates so layout and scrollbars update, then repaints
     * the image.
     */
    public void refreshPreview()
    {
        previewPanel.resize();
        previewPanel.revalidate();
        previewPanel.repaint();
    }
    
    public JPanel createEditorPanel()
    {    	
    	editorPanel = new JPanel();
		editorPanel.setPreferredSize(new Dimension(RIGHT_WIDTH, 1));
		editorPanel.setLayout(new BoxLayout(editorPanel, BoxLayout.Y_AXIS));
		editorPanel.setBackground(Theme.EDITOR_BG_COLOR);
        // A 1-pixel line on the left edge only, then 8 pixels of padding on every side.
        editorPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR), BorderFactory.createEmptyBorder(8,8,8,8)));

		JLabel scrollTitle = new JLabel(lang.get("bg.scroll.title"));
		scrollTitle.setForeground(Theme.TEXT_COLOR);
		scrollTitle.setFont(Fonts.getTitleBoldFont());
		scrollTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		scrollTitle.setToolTipText(lang.get("bg.scroll.inst"));
		editorPanel.add(scrollTitle);

		editorPanel.add(Box.createVerticalStrut(25));
		
		JLabel xScrollTitle = new JLabel(lang.get("bg.props.xscroll"));
		xScrollTitle.setForeground(Theme.TEXT_COLOR);
		xScrollTitle.setFont(Fonts.getBoldFont());
		xScrollTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		editorPanel.add(xScrollTitle);
		
		// Shared sizes: d for velocity and parallax fields, d2 as the cap for direction buttons,
		// d3 for the width and height fields.
		Dimension d = new Dimension(50, 20);
		Dimension d2 = new Dimension(100, 24);
		Dimension d3 = new Dimension(80, 20);
		
		editorPanel.add(Box.createVerticalStrut(15));
		
		xField = new AutoVerifyField(this, "");
		xField.setText(String.valueOf(Math.abs(model.getXVelocity())));
        xField.setBackground(null);
        xField.setOpaque(false);
  
		xField.setMinimumSize(d);
		xField.setPreferredSize(d);
		xField.setMaximumSize(d);
		
		// Attached after setText, so filling in the stored value does not mark the document dirty;
		// typing here only dirties the document, and the number reaches the model in save.
		xField.getTextField().getDocument().addDocumentListener(generalFieldListener());
        
		// The ButtonGroup keeps one direction selected at a time; the buttons only dirty the
		// document, and save reads which one is selected.
		ButtonGroup group = new ButtonGroup();
		xDirectionLeft = new TabGroupButton(1, lang.get("scene.physics.left"));
		xDirectionRight = new TabGroupButton(3, lang.get("scene.physics.right"));
		xDirectionLeft.switchToBlueTheme();
		xDirectionRight.switchToBlueTheme();
		xDirectionLeft.setMaximumSize(d2);
		xDirectionRight.setMaximumSize(d2);
		group.add(xDirectionLeft);
		group.add(xDirectionRight);
		
		xDirectionLeft.addActionListener(new ActionListener()
		{                                  
			public void actionPerformed(ActionEvent e)
			{
				setDirty();
			}
		});
		
		xDirectionRight.addActionListener(new ActionListener()
		{                                  
			public void actionPerformed(ActionEvent e)
			{                     
				setDirty();
			}
		});
		
		// A zero or negative velocity selects Left, so a stored 0 shows as Left.
		if(model.getXVelocity() <= 0)
		{
			xDirectionLeft.setSelected(true);
		}
		
		else
		{
			xDirectionRight.setSelected(true);
		}
		
		JPanel buttonRow = new JPanel();
		buttonRow.setOpaque(false);
		buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
		buttonRow.add(xDirectionLeft);
		buttonRow.add(xDirectionRight);
        
		JPanel xRow = new JPanel();
		xRow.setOpaque(false);
		// The maximum size stops the vertical BoxLayout from stretching the row into spare height,
		// and LEFT_ALIGNMENT matches the other children so they all line up on one edge.
		xRow.setMaximumSize(new Dimension(RIGHT_WIDTH, 25));
		xRow.setLayout(new BoxLayout(xRow, BoxLayout.X_AXIS));
		xRow.add(xField);
		xRow.add(Box.createHorizontalStrut(15));
		xRow.add(buttonRow);
        xRow.add(Box.createHorizontalGlue());
        
		xRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		editorPanel.add(xRow);
		
		editorPanel.add(Box.createVerticalStrut(15));

		JLabel yScrollTitle = new JLabel(lang.get("bg.props.yscroll"));
		yScrollTitle.setForeground(Theme.TEXT_COLOR);
		yScrollTitle.setFont(Fonts.getBoldFont());
		yScrollTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		editorPanel.add(yScrollTitle);
		
		editorPanel.add(Box.createVerticalStrut(15));
		
		yField = new AutoVerifyField(this, "");
		yField.setText(String.valueOf(Math.abs(model.getYVelocity())));
        yField.setBackground(null);
        yField.setOpaque(false);
		
		yField.setMinimumSize(d);
		yField.setPreferredSize(d);		
		yField.setMaximumSize(d);
		
		yField.getTextField().getDocument().addDocumentListener(generalFieldListener());
        
		// A fresh group, so the vertical pair is exclusive only among itself.
		group = new ButtonGroup();
		yDirectionUp = new TabGroupButton(1, lang.get("scene.physics.up"));
		yDirectionDown = new TabGroupButton(3, lang.get("scene.physics.down"));
		yDirectionUp.switchToBlueTheme();
		yDirectionDown.switchToBlueTheme();
		yDirectionUp.setMaximumSize(d2);
		yDirectionDown.setMaximumSize(d2);
		group.add(yDirectionUp);
		group.add(yDirectionDown);
		
		yDirectionUp.addActionListener(new ActionListener()
		{                                  
			public void actionPerformed(ActionEvent e)
			{             
				setDirty();							
			}
		});
		
		yDirectionDown.addActionListener(new ActionListener()
		{                                  
			public void actionPerformed(ActionEvent e)
			{                     
				setDirty();
			}
		});

		// Zero or negative selects Up; save turns Up into a negative y velocity.
		if(model.getYVelocity() <= 0)
		{
			yDirectionUp.setSelected(true);
		}
		
		else
		{
			yDirectionDown.setSelected(true);
		}
		
		buttonRow = new JPanel();
		buttonRow.setOpaque(false);
		buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
		buttonRow.add(yDirectionUp);
		buttonRow.add(yDirectionDown);
        
		JPanel yRow = new JPanel();
		yRow.setOpaque(false);
		yRow.setLayout(new BoxLayout(yRow, BoxLayout.X_AXIS));
		yRow.add(yField);
		yRow.add(Box.createHorizontalStrut(15));
		yRow.add(buttonRow);
        yRow.add(Box.createHorizontalGlue());
        
		yRow.setMaximumSize(new Dimension(RIGHT_WIDTH, 25));
		yRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		editorPanel.add(yRow);

        editorPanel.add(Box.createVerticalStrut(25));

        JLabel repeatTitle = new JLabel(lang.get("bg.repeat.title"));
        repeatTitle.setForeground(Theme.TEXT_COLOR);
        repeatTitle.setFont(Fonts.getTitleBoldFont());
        repeatTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		repeatTitle.setToolTipText(lang.get("bg.repeat.inst"));
        
        enableRepeat = new JCheckBox();
		enableRepeat.setOpaque(false);
        enableRepeat.setSelected(model.isRepeats());
        // The listener flips the model's flag instead of reading the checkbox, so the two agree
        // only because both start from model.isRepeats() and change together on each click.
        enableRepeat.addActionListener(new ActionListener()
		{                                  
			public void actionPerformed(ActionEvent e)
			{
                setDirty();
                
                model.setRepeats(!model.isRepeats());

				// The same five components are shown or hidden here as at construction.
				boolean visibility = model.isRepeats();
                xParaRow.setVisible(visibility);
                yParaRow.setVisible(visibility);
                parallaxTitle.setVisible(visibility);
                xParaScrollTitle.setVisible(visibility);
                yParaScrollTitle.setVisible(visibility);
			}
		});
		
        JPanel sRow = new JPanel();
		sRow.setOpaque(false);
		sRow.setLayout(new BoxLayout(sRow, BoxLayout.X_AXIS));
        sRow.add(repeatTitle);
        sRow.add(Box.createHorizontalGlue());
        sRow.add(enableRepeat);
        
		sRow.setMaximumSize(new Dimension(500, 35));
		sRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		editorPanel.add(sRow);

        editorPanel.add(Box.createVerticalStrut(25));

        parallaxTitle = new JLabel("Parallax Scrolling");
        parallaxTitle.setForeground(Theme.TEXT_COLOR);
        parallaxTitle.setFont(Fonts.getTitleBoldFont());
        parallaxTitle.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		parallaxTitle.setToolTipText(lang.get("bg.scroll.inst"));
		editorPanel.add(parallaxTitle);

		editorPanel.add(Box.createVerticalStrut(25));
		xParaScrollTitle = new JLabel("Horizontal Parallax Factor");
		xParaScrollTitle.setForeground(Theme.TEXT_COLOR);
		xParaScrollTitle.setFont(Fonts.getBoldFont());
		xParaScrollTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		xParaScrollTitle.setToolTipText(lang.get("bg.scroll.inst"));
		editorPanel.add(xParaScrollTitle);

        editorPanel.add(Box.createVerticalStrut(15));

		xParaField = new AutoVerifyField(this, "");
		xParaField.setText(String.valueOf(model.getXParallaxFactor()));
		xParaField.setBackground(null);
        xParaField.setOpaque(false);
		
		xParaField.setMinimumSize(d);
		xParaField.setPreferredSize(d);
		xParaField.setMaximumSize(d);
		
		xParaField.getTextField().getDocument().addDocumentListener(generalFieldListener());

        xParaRow = new JPanel();
        xParaRow.setOpaque(false);
        xParaRow.setLayout(new BoxLayout(xParaRow, BoxLayout.X_AXIS));
        xParaRow.add(xParaField);
        xParaRow.add(Box.createHorizontalGlue());
        xParaRow.add(Box.createHorizontalStrut(15));
        
        xParaRow.setMaximumSize(new Dimension(RIGHT_WIDTH, 25));
        xParaRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        editorPanel.add(xParaRow);

        editorPanel.add(Box.createVerticalStrut(25));

        yParaScrollTitle = new JLabel("Vertical Parallax Factor");
        yParaScrollTitle.setForeground(Theme.TEXT_COLOR);
        yParaScrollTitle.setFont(Fonts.getBoldFont());
        yParaScrollTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		yParaScrollTitle.setToolTipText(lang.get("bg.scroll.inst"));
		editorPanel.add(yParaScrollTitle);
		
		editorPanel.add(Box.createVerticalStrut(15));

        yParaField = new AutoVerifyField(this, "");
        yParaField.setText(String.valueOf(Math.abs(model.getYParallaxFactor())));
        yParaField.setBackground(null);
        yParaField.setOpaque(false);
		
		yParaField.setMinimumSize(d);
		yParaField.setPreferredSize(d);		
		yParaField.setMaximumSize(d);
		
		yParaField.getTextField().getDocument().addDocumentListener(generalFieldListener());

        yParaRow = new JPanel();
        yParaRow.setOpaque(false);
        yParaRow.setLayout(new BoxLayout(yParaRow, BoxLayout.X_AXIS));
        yParaRow.add(yParaField);
        yParaRow.add(Box.createHorizontalGlue());
		yParaRow.add(Box.createHorizontalStrut(15));
        
		yParaRow.setMaximumSize(new Dimension(RIGHT_WIDTH, 25));
		yParaRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		editorPanel.add(yParaRow);

		// Initial visibility follows the stored repeat flag.
		boolean visibility = model.isRepeats();
        xParaRow.setVisible(visibility);
        yParaRow.setVisible(visibility);
        parallaxTitle.setVisible(visibility);
        xParaScrollTitle.setVisible(visibility);
        yParaScrollTitle.setVisible(visibility);

        editorPanel.add(Box.createVerticalStrut(35));
        
        JLabel sizeTitle = new JLabel(lang.get("bg.resize.title"));
        sizeTitle.setForeground(Theme.TEXT_COLOR);
        sizeTitle.setFont(Fonts.getTitleBoldFont());
        sizeTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		sizeTitle.setToolTipText(lang.get("bg.resize.inst"));
        
        enableSize = new JCheckBox();
		enableSize.setOpaque(false);
        enableSize.setSelected(model.isResized());
        
        // Flips the enabled state of both size fields, which start enabled exactly when the model
        // is resized, as the checkbox does. Then refreshEnableSize either resets the size from the
        // first frame or reapplies the typed values.
        enableSize.addActionListener(new ActionListener()
		{                                  
			public void actionPerformed(ActionEvent e)
			{
                setDirty();
                
                wField.getTextField().setEnabled(!wField.getTextField().isEnabled());
                hField.getTextField().setEnabled(!hField.getTextField().isEnabled());
                
                refreshEnableSize(false);
			}
		});
        
        JPanel sRow2 = new JPanel();
		sRow2.setOpaque(false);
		sRow2.setLayout(new BoxLayout(sRow2, BoxLayout.X_AXIS));
        sRow2.add(sizeTitle);
        sRow2.add(Box.createHorizontalGlue());
        sRow2.add(enableSize);
        
		sRow2.setMaximumSize(new Dimension(500, 35));
		sRow2.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        
        JLabel xSizeTitle = new JLabel(lang.get("bg.props.width"));
		xSizeTitle.setForeground(Theme.TEXT_COLOR);
		xSizeTitle.setFont(Fonts.getBoldFont());
		xSizeTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        
        wField = new AutoVerifyField(this, "");
        wField.setText(String.valueOf(Math.abs(model.getWidth())));
        wField.setBackground(null);
        wField.setOpaque(false);
		
		wField.setMinimumSize(d3);
		wField.setPreferredSize(d3);
		wField.setMaximumSize(d3);
		wField.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        wField.getTextField().setEnabled(model.isResized());
		
		// Unlike the other fields, every insert or removal here goes straight to the model and
		// preview through refreshWidth; changedUpdate only reports attribute changes and is
		// ignored.
		wField.getTextField().getDocument().addDocumentListener(new DocumentListener()
        {
			public void insertUpdate(DocumentEvent e) 
			{                                  
				refreshWidth(false);
			}
        	
			public void removeUpdate(DocumentEvent e) 
			{                                  
				refreshWidth(false);
			}
			
			public void changedUpdate(DocumentEvent e){ };
        });
        
        JLabel ySizeTitle = new JLabel(lang.get("bg.props.height"));
		ySizeTitle.setForeground(Theme.TEXT_COLOR);
		ySizeTitle.setFont(Fonts.getBoldFont());
		ySizeTitle.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        
        hField = new AutoVerifyField(this, "");
        hField.setText(String.valueOf(Math.abs(model.getHeight())));
        hField.setBackground(null);
        hField.setOpaque(false);
		
		hField.setMinimumSize(d3);
		hField.setPreferredSize(d3);
		hField.setMaximumSize(d3);
		hField.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        hField.getTextField().setEnabled(model.isResized());
		
		hField.getTextField().getDocument().addDocumentListener(new DocumentListener()
        {
			public void insertUpdate(DocumentEvent e) 
			{                                  
				refreshHeight(false);
			}
        	
			public void removeUpdate(DocumentEvent e) 
			{                                  
				refreshHeight(false);
			}
			
			public void changedUpdate(DocumentEvent e){ };
        });

        // Vertical glue takes the leftover height so all rows stay packed at the top.
        editorPanel.add(Box.createVerticalGlue());
        
        // Passing true keeps this first sync from marking the document dirty; with the checkbox
        // off it sets the model size to the first frame's image size.
        refreshEnableSize(true);
        
		return editorPanel;
	}
	
    /**
     * Each call returns a new listener that marks the document dirty on any text insert or
     * removal.
     */
    private DocumentListener generalFieldListener()
    {
        return new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                setDirty();
            }

            public void removeUpdate(DocumentEvent e)
            {
                setDirty();
            }

            public void changedUpdate(DocumentEvent e){ };
        };
    }
    
    /**
     * Marks the document dirty unless called during construction, even when the text is then
     * rejected. Values above 0 are applied and the preview resized; 0 or a negative number is
     * ignored, and the bound also rejects Integer.MAX_VALUE. Text such as an empty field or
     * "99999999999" throws NumberFormatException, which is logged and leaves the model unchanged.
     */
    public void refreshWidth(boolean isCreating)
    {
		log.debug("Refreshing background width.");
        
        if(!isCreating)
        {
            setDirty();
        }
        
		try
		{
        	int w = Integer.parseInt(wField.getText());
			if(w > 0 && w < Integer.MAX_VALUE)
			{
				model.setWidth(w);
                
                refreshPreview();
			}
		}
		
		catch(NumberFormatException e)
		{
			log.error(e.getMessage(), e);
		}
	}
    
    /**
     * Same rules as refreshWidth, applied to the height field and model height.
     */
    public void refreshHeight(boolean isCreating)
    {
		log.debug("Refreshing background height.");
        
        if(!isCreating)
        {
            setDirty();
        }
        
		try
		{
        	int h = Integer.parseInt(hField.getText());
			if(h > 0 && h < Integer.MAX_VALUE)
			{
				model.setHeight(h);
                
                refreshPreview();
			}
		}
		
		catch(NumberFormatException e)
		{
			log.error(e.getMessage(), e);
		}
	}
    
    /**
     * With resizing off, the model is reset to the pixel size of frame 0's image, but only if a
     * frame exists and getImage returns an image; otherwise the size stays as it is. With resizing
     * on, the width and height fields are parsed and applied again.
     */
    public void refreshEnableSize(boolean isCreating)
    {
        if(!enableSize.isSelected())
        {
            EditableAnimation anim = model.getAnimation();

            if(anim.getNumFrames() > 0)
            {
                Image img = anim.getImage(0);
                
                if(img != null)
                {
                    int w = img.getWidth(null);
                    int h = img.getHeight(null);
                    
                    model.resetSize(w, h);
                    
                    refreshPreview();
                }
            }
        }
        
        else
        {
            refreshWidth(isCreating);
            refreshHeight(isCreating);
        }
    }
	
	public JPanel createFramePanel()
	{
		framePanel = new JPanel();
		framePanel.setPreferredSize(new Dimension(LEFT_WIDTH, 1));
		framePanel.setLayout(new BorderLayout());
        framePanel.setBorder(UI.createShadowBorder(false, false, false, true));

		// The frame list edits the model's animation directly and reports back to this page.
		animPanel = new AnimationEditor(getDocument(), this,
                model.getAnimation(), 164, 142);

        framePanel.setBackground(Theme.EDITOR_BG_COLOR);
		framePanel.add(UI.createScrollPane(animPanel), BorderLayout.CENTER);
		
		return framePanel;
	}
	
	/**
	 * Each button gets its action first and its text cleared afterwards, because setAction copies
	 * the action's name onto the button; only the icon remains.
	 */
	public JComponent createBottomBar()
	{
		PaintPanel bottomBar = UI.createBlankBottomBar();
	    Dimension d = new Dimension(30, 23);
		
		GroupButton addButton = new GroupButton(1);
		addButton.setAction(addFrame);
		addButton.setText("");
        addButton.setIcon(MacIcons.PLUS);
		addButton.setTargetHeight(23);
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setMinimumSize(d);
		addButton.setPreferredSize(d);
		addButton.setMaximumSize(d);
		
		GroupButton removeButton = new GroupButton(3);
		removeButton.setAction(removeFrame);
		removeButton.setText("");
		removeButton.setIcon(MacIcons.MINUS);
		removeButton.setTargetHeight(23);
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setMinimumSize(d);
		removeButton.setPreferredSize(d);
		removeButton.setMaximumSize(d);
		
		final GroupButton dButton = new GroupButton(0);
		dButton.setAction(editFrame);
		dButton.setText("");
		dButton.setIcon(Loader.loadPunchIcon("res/common/edit.png"));
		dButton.setTargetHeight(23);
		dButton.setMargin(new Insets(0, 0, 0, 0));
		dButton.setMinimumSize(d);
		dButton.setPreferredSize(d);
		dButton.setMaximumSize(d);
		
		final GroupButton eButton = new GroupButton(0);
		eButton.setAction(addFrameExternal);
		eButton.setText("");
		eButton.setIcon(Loader.loadPunchIcon("res/designer/color.png"));
		eButton.setTargetHeight(23);
		eButton.setMargin(new Insets(0, 0, 0, 0));
		eButton.setMinimumSize(d);
		eButton.setPreferredSize(d);
		eButton.setMaximumSize(d);
		
		bottomBar.add(Box.createHorizontalStrut(10));
		bottomBar.add(addButton);
		bottomBar.add(removeButton);
		bottomBar.add(Box.createHorizontalStrut(10));
		bottomBar.add(dButton);
		bottomBar.add(Box.createHorizontalStrut(10));
		bottomBar.add(eButton);
		bottomBar.add(Box.createHorizontalGlue());
		
		final GroupButton act = new GroupButton(0);
		act.setIcon(MacIcons.GEAR);
		act.setTargetHeight(23);
		act.setMargin(new Insets(0, 0, 0, 0));
		act.setMinimumSize(d);
		act.setPreferredSize(d);
		act.setMaximumSize(d);
		
		final JPopupMenu popup = new JPopupMenu();
				
		// A JPopupMenu is not a JMenu, so this picks the JComponent overload of mountMenu.
		mountMenu(popup);
		
		// Opens the popup on any mouse press, whichever button, placed just below the gear button.
		class PopupListener extends MouseAdapter
		{
			public void mousePressed(MouseEvent e) 
			{
				maybeShowPopup(e);
			}
			
			private void maybeShowPopup(MouseEvent e) 
			{				
				popup.show(e.getComponent(), 0, act.getSize().height);
			}
		}

		act.addMouseListener(new PopupListener());
		
		bottomBar.add(act);
		bottomBar.add(Box.createHorizontalStrut(20));
		
		return bottomBar;
	}
	
	/**
	 * Popup order is add, remove, edit, external; a JMenu argument selects the other overload,
	 * which lists edit before remove.
	 */
	public void mountMenu(JComponent editMenu)
	{
		editMenu.add(MenuHelper.createMenuItem(addFrame));
		editMenu.add(MenuHelper.createMenuItem(removeFrame));
		editMenu.add(MenuHelper.createMenuItem(editFrame));
		editMenu.add(MenuHelper.createMenuItem(addFrameExternal));
	}

	public void mountMenu(JMenu editMenu)
	{
		editMenu.add(MenuHelper.createMenuItem(addFrame));
		editMenu.add(MenuHelper.createMenuItem(editFrame));
		editMenu.add(MenuHelper.createMenuItem(removeFrame));
		editMenu.add(MenuHelper.createMenuItem(addFrameExternal));
	}
	
	/**
	 * Takes copies of registered actions and sets this page as listener on each; dispose removes
	 * the same eight listeners.
	 */
	public void initActions()
	{
		addFrame = Actions.getAction("sprite.menu.addframe").getCopy();
		editFrame = Actions.getAction("sprite.menu.editframe").getCopy();
		removeFrame = Actions.getAction("sprite.menu.removeframe").getCopy();
		addFrameExternal = Actions.getAction("sprite.menu.addframe.pencyl").getCopy();
		
		addFrame.setListener(this);
		editFrame.setListener(this);
		removeFrame.setListener(this);		
		addFrameExternal.setListener(this);
        
        rename = Actions.getAction("bg.rename").getCopy();
        resize = Actions.getAction("bg.resize").getCopy();
        scroll = Actions.getAction("bg.scroll").getCopy();
        preview = Actions.getAction("bg.preview").getCopy();
        
        rename.setListener(this);
        resize.setListener(this);
        scroll.setListener(this);
        preview.setListener(this);
	}
	
	/**
	 * Removes child components, disposes the frame list, detaches from all eight actions and drops
	 * references. The page must not be used afterwards, since most methods read model or
	 * animPanel.
	 */
	public void dispose()
	{
		removeAll();
		animPanel.dispose();
		
		addFrame.removeListener(this);
		editFrame.removeListener(this);
		removeFrame.removeListener(this);
		addFrameExternal.removeListener(this);
		
        rename.removeListener(this);
        resize.removeListener(this);
        scroll.removeListener(this);
        preview.removeListener(this);
        
		animPanel = null;
        previewPanel = null;
		model = null;
		
		addFrame = null;
		editFrame = null;
		removeFrame = null;
		addFrameExternal = null;
        
        rename = null;
        resize = null;
        scroll = null;
        preview = null;
	}
	
	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e)
	{ 
		String msg = e.getActionCommand();
		
		int index = animPanel.getSelectedIndex();
		
		if(index != -1)
		{						
			if(msg.equals(lang.get("sprite.menu.editframe")))
			{
                TaskManager.preShowDialog();
                
                int indices[] = animPanel.getSelectedIndices();
               
                // With several frames selected, one multi-frame dialog handles them all; otherwise
                // the single-frame editor opens on the first selected index.
                if(indices.length > 1)
                {
                    editFrames(indices);
                }
                
                else
                {
                    editFrame(index);
                }
                
                TaskManager.postShowDialog();
			}
			
			else if(msg.equals(lang.get("sprite.menu.removeframe")))
			{
				removeFrames();
			}
		}
		
		if(msg.equals(lang.get("sprite.menu.addframe")))
		{				
			TaskManager.preShowDialog();
			
			newFrame();
			
			TaskManager.postShowDialog();
		}		
		
		if(msg.equals(lang.get("sprite.menu.addframe.pencyl")))
		{				
			// Blank frames are 64 by 64 when the animation is empty, else the size of frame 0's
			// image.
			int width = 64;
			int height = 64;
			
			if(model.getAnimation().getNumFrames() > 0)
			{
				width = model.getAnimation().getImage(0).getWidth(null);
				height = model.getAnimation().getImage(0).getHeight(null);
			}

			Image img;
			Frame frame = null;
			Frame toSend = null;
			// The session default counts only if enabled. toSend is matched by identity against
			// the enabled scales, so it stays null when none of them is that object.
			Game.Scale defaultScale = Game.getGame().projectScales.getScaleIfEnabled(Session.instance().getDefaultScale());
			
			// One blank transparent image is added for each enabled scale, sized to that scale.
			// For example, 64 at scale 1.5 gives 96. The image editor receives only the frame made
			// for the default scale.
			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				img = new BufferedImage((int)(width * scale.value), (int)(height * scale.value), BufferedImage.TYPE_INT_ARGB);
				frame = new Frame(img);
				
				model.getAnimation().addFrame(frame, scale);
				
				if(scale == defaultScale)
				{
					toSend = frame;
				}
			}
			
			// The list is refreshed and the document dirtied before the external editor is
			// launched with the default-scale frame.
			animPanel.refresh();

			setDirty();
			
			ExternalAppLauncher.sendToImageEditor(animPanel, new Frame[] {toSend}, model, this);
		}
	}
	
	/**
	 * Returns quietly when nothing is selected. A single selection names the frame by its raw
	 * selected index, so index 2 puts "2" into the prompt; several frames use a plural prompt.
	 * Only a YES answer dirties the document and removes the frames.
	 */
	public void removeFrames()
    {	
        int[] indices = animPanel.getSelectedIndices();

        if(indices.length == 0)
        {
            return;
        }

        String prompt = "";

        if(indices.length > 1)
        {
            prompt = lang.get
            (
                "globals.confirmdelete2", 
                new String[]{lang.get("sprite.frame.name.multi")}
            );
        }

        else
        {
            prompt = lang.get
            (
                "globals.confirmdelete", 
                new String[]{lang.get("sprite.frame.name", new String[]{String.valueOf(indices[0])})}
            );
        }

        if(UI.showYesNoPrompt(prompt, "", lang.get("globals.remove"), lang.get("globals.noremove")) == UI.Choice.YES)
        {	
            setDirty();

            animPanel.removeSelectedImages();			
            refreshPreview();
        }
	}
	
	/**
	 * Stores every edited value only when verify passes; otherwise nothing is written and no
	 * message is shown here. Each parse relies on verifyText having accepted that field's trimmed
	 * text.
	 */
	public void save()
	{
        if(verify())
		{
			//Save x-velocity and y-velocity, signed by the selected directions
            double multX = 1.0D;
            double multY = 1.0D;
            
            if(xDirectionLeft.isSelected())
            {
                multX = -1.0D;
            }
            
            if(yDirectionUp.isSelected())
            {
                multY = -1.0D;
            }
            
            // Text "3" with Left selected gives -3.0, and with Right 3.0; Up likewise makes the y
            // value negative.
            double xv = multX * Double.parseDouble(xField.getText().trim());
            double yv = multY * Double.parseDouble(yField.getText().trim());
			
			model.setXVelocity(xv);
			model.setYVelocity(yv);
			
			model.setXParallaxFactor(Double.parseDouble(xParaField.getText().trim()));
			model.setYParallaxFactor(Double.parseDouble(yParaField.getText().trim()));
			
			// Width and height come from the fields whatever the checkbox says; the resized and
			// repeat flags come from the checkboxes.
			model.setWidth(Integer.parseInt(wField.getText().trim()));
			model.setHeight(Integer.parseInt(hField.getText().trim()));
            model.setResized(enableSize.isSelected());
            
            model.setRepeats(enableRepeat.isSelected());
		}
	}
	
	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * A left-button double press on a selected frame opens the single-frame editor, which handles
	 * its own dialog bracketing.
	 */
	@SuppressWarnings("unchecked")
	public void mousePressed(MouseEvent e)
	{
		int clickCount = e.getClickCount();
		int index = animPanel.getSelectedIndex();
		
		if(index != -1 && e.getButton() == MouseEvent.BUTTON1 && clickCount > 1)
		{
			editFrame(index);	
		}
	}
	
	/**
	 * Assumes the frame list model is a DefaultListModel; edit and remove are enabled only when it
	 * has entries.
	 */
	@SuppressWarnings("unchecked")
	public void refreshButtonStates()
	{	
		if(((DefaultListModel)animPanel.getModel()).getSize() > 0)
		{
			hasFrames();
		}
		
		else
		{
			noFrames();
		}
	}

	public void noFrames()
	{
		editFrame.setEnabled(false);
		removeFrame.setEnabled(false);
	}
	
	public void hasFrames()
	{  				
		editFrame.setEnabled(true);
		removeFrame.setEnabled(true);
	}
	
	/**
	 * After the import dialog returns and is disposed, the list is refreshed and the document,
	 * must-write flag and memory figure are updated, even if nothing was imported.
	 */
	public void newFrame()
	{
		FrameImportDialog editor = new FrameImportDialog(getDocument(), SW.get(), model.getAnimation(), true);
		editor.setVisible(true);
		editor.dispose();
		
		animPanel.refresh();		

        setDirty();
		model.markAsMustWrite();
        model.memoryUsageUpdated();
	}

    /**
     * Wraps newFrame in the dialog bracketing calls; the dirty, must-write and memory updates then
     * run a second time after newFrame's own.
     */
    public void importStrip()
    {
        TaskManager.preShowDialog();

        newFrame();

        TaskManager.postShowDialog();

        setDirty();
        model.markAsMustWrite();
        model.memoryUsageUpdated();
    }
	
    /**
     * Hands the dialog the frame at the session's default scale, with that frame's index. Dirty
     * and must-write are set unconditionally once the dialog returns.
     */
    private void editFrame(int index)
	{    	
		TaskManager.preShowDialog();
		
		FrameEditDialog editor = new FrameEditDialog(getDocument(), SW.get());
        Game.Scale defaultScale = Session.instance().getDefaultScale();

        editor.reset(index, model.getAnimation().getFrame(index, defaultScale), model.getAnimation());
        editor.setVisible(true);
		editor.dispose();
		
		TaskManager.postShowDialog();

        setDirty();
		model.markAsMustWrite();
	}
    
    private void editFrames(int[] indices)
    {
        TaskManager.preShowDialog();

        MultiFrameEditDialog editor = new MultiFrameEditDialog(getDocument(), SW.get(), model.getAnimation(), indices);
        editor.setVisible(true);
        editor.dispose();

        TaskManager.postShowDialog();

        setDirty();
		model.markAsMustWrite();
    }
    
  	/**
  	 * Puts the selected frame's image on the system clipboard, wrapped in ImageSelection, with no
  	 * clipboard owner.
  	 */
  	@SuppressWarnings("unchecked")
    public void copyImage()
    {		
		ImageSelection imgSel = new ImageSelection(model.getAnimation().getImage(animPanel.getSelectedIndex()));
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel,null);
	}
	
  	/**
  	 * The clipboard image is treated as drawn at the default scale and rescaled once per enabled
  	 * scale, each copy added as a frame for that scale.
  	 */
  	@SuppressWarnings("unchecked")
    public void pasteImage()
    {
		Image img = UI.getImageFromClipboard();
		
		if(img != null)
        {
            Game.Scale defaultScale = Session.instance().getDefaultScale();
            BufferedImage scaledImage;
            Frame newFrame;

			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
                scaledImage = ImageUtil.rescaleImage(img, scale, defaultScale);

                newFrame = new Frame(scaledImage);
			    model.getAnimation().addFrame(newFrame, scale);
            }

			animPanel.refresh();
			
			setDirty();
			model.markAsMustWrite();
            model.memoryUsageUpdated();

            // New frames are appended, so selecting the last row selects the pasted frame.
            animPanel.setSelectedIndex(animPanel.getModel().getSize() - 1);
		}
	}
    
    /**
     * Checks the six fields in a fixed order and stops at the first failure.
     */
    private boolean verify()
    {    
        if(!xField.verify())
		{
			return false;
		}
		
		if(!yField.verify())
		{
			return false;
		}
        
        if(!wField.verify())
		{
			return false;
		}
		
		if(!hField.verify())
		{
			return false;
		}
		
		if(!xParaField.verify())
		{
			return false;
		}
		
		if(!yParaField.verify())
		{
			return false;
		}
		
		return true;
    }

    /**
     * Returns false until the x, y, width and height fields all exist. Width and height are built
     * after both parallax fields, so those are non-null whenever this check passes. Velocity and
     * parallax fields need non-negative floats, and the width and height fields need integers:
     * "12.5" passes as a velocity but fails as a width.
     */
    public boolean verifyText(JTextField field, String text)
    {                         
		if(xField == null || yField == null || wField == null || hField == null)
		{
			return false;
		}
		
    	if(xField.getTextField() == field || yField.getTextField() == field || xParaField.getTextField() == field || yParaField.getTextField() == field)
    	{
    		return VerificationHelper.isNonNegativeFloat(text);
    	}
    	
    	else
    	{
    		return VerificationHelper.isInteger(text);
    	}
	}
}
