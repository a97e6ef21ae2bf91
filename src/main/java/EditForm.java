/*
 * Builds an LCDUI form for one numbered mode from the rows of GameState3.formLayouts, fills its
 * fields from shared static game state, checks the input when the OK command is chosen, and writes
 * the values back or sends packets. The constructor calls fillFields, which first runs buildForm
 * to create the items in layout order and then sets their values by formItems index. Every index
 * used later in validate and commandAction therefore depends on the layout row order for that
 * mode. In modes 7 and 8 the form also edits a chat message: itemStateChanged keeps inserted codes
 * whole by tracking them in the static codeSpans array, and other commands open a grid item, queue
 * other states, send the text or restore the last sent message.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Generic input form whose layout comes from GameState3.formLayouts[mode]; fillFields preloads
 * values per mode, validate checks them and commandAction stores them back into shared game state.
 */
public final class EditForm extends Form implements CommandListener, ItemStateListener  {                   // Form with possibilities to edit items
    /**
     * Chooses the layout row set in GameState3.formLayouts and the switch branch in fillFields,
     * validate and commandAction; it is set once in the constructor.
     */
    private int 		mode;							// Kind of form being edited
	
    /**
     * Holds each created TextField, StringItem and ChoiceGroup in layout order, including a
     * recipient field that may be kept off the Form. Because of that, formItems indexes and Form
     * positions can differ, and the field code here always addresses items through formItems.
     */
    public Vector 			formItems = new Vector(3);	    // Vector of edited items
	
    /**
     * Static and overwritten by each new text field or string item, so it only refers to the most
     * recent one built by any EditForm.
     */
    private static Item 		lastItem;				    // Last added FormItem
    /**
     * Static and replaced by each choice row, so only the most recently built group can be reached
     * through it. The channel logic in itemStateChanged and commandAction reads its selection
     * through this field.
     */
    private static ChoiceGroup	choiceGroup;				// Last added ChoiceGroup
    
    /**
     * Created by a layout row of kind 5 but not appended there; the command with label text 463
     * inserts it into the Form and moves focus to it.
     */
    private static CellGridItem layoutItem;                 // Last added CellGridItem
	
    /**
     * Set only by the constructor for modes 7 and 8, so it refers to the latest message editing
     * form created.
     */
    public  static EditForm 	instance;
	
    /**
     * Each row lists the text ids shown as choices in one choice group; column 3 of a choice
     * layout row picks the row. Row 0 has six entries, which matches the six selection flags
     * rebuilt when a message is restored.
     */
    public static final short [][] stringIdTable = {
	{452, 455, 453, 456, 454, 457},
	{1278, 1279, 1280},
	{1281, 1282, 1283, 1284, 1285}
    };
    
    /**
     * Reset and rebuilt by validate on each OK command; an Alert shows it when validation fails.
     */
    private String  			errorMessage      = "";		// Message will be shown if validation of user input is not passed

    /**
     * lastLength, currentText, codeSpans, caretPos and previousCaret are static, so they survive
     * across form instances and must be reset when a message is sent or cancelled.
     */
    static int		lastLength;					// Length of the message text after the last edit
    /**
     * Null while no message is being edited; appendHashSuffix reads its length, so it must be set
     * before that method is called.
     */
    static String	currentText;				// Message text being edited
    /**
     * Slot i uses codeSpans[i*3] as start and codeSpans[i*3+1] as length; a length of 0 means
     * the slot is empty.
     */
    static int []	codeSpans = new int[9];	// Three spans of inserted codes: start, length, reserved
    /**
     * Caret position after the latest edit event; deletions and caret moves can move it to a code
     * span boundary.
     */
    static int		caretPos;
    /**
     * Caret position from the previous event; comparing it with caretPos tells whether the caret
     * moved left or right when it lands inside a code span.
     */
    static int		previousCaret;
    
    /**
     * Items are created and filled before the item state and command listeners are attached to the
     * form.
     */
    public EditForm (String label, int mode) {
		
	super(label);

	this.mode = mode;
		
	fillFields();
		 
	this.setItemStateListener(this);
		
	GuiController.setDrawColor(-1);

	this.setCommandListener(this);
		
	// Only the message editing modes publish themselves through instance; other modes leave the
	// previous value in place.
	if (mode == 7 || mode == 8)
	    instance = this;
    }

    /**
     * Calls buildForm first, because each case below reaches its items through formItems by index.
     * Modes with no case keep the empty values set in buildForm.
     */
    private void fillFields () {
	
	this.buildForm(mode);	
		
	switch (mode)  {
	case 0: {
	    // Fields are only prefilled when a stored login exists. The registered password goes into
	    // both the password and the confirmation field, so the match check in validate passes
	    // while the password is unchanged.
	    if (GameController.userName == null || GameController.password == null)
		return;
	    
	    ((TextField)formItems.elementAt(0)).setString(GameController.registerName);
	    ((TextField)formItems.elementAt(1)).setString(GameController.registerPassword);
	    ((TextField)formItems.elementAt(2)).setString(GameController.registerPassword);
	    break;
	}
	case 1: {
	    if (GameController.userName == null || GameController.password == null)
		return;
	    ((TextField)formItems.elementAt(0)).setString(GameController.userName);
	    ((TextField)formItems.elementAt(1)).setString(GameController.password);
	    break;
	}
	case 3: {
	    // profileFields[2] is a key into string table 4, and GameState3.textBuffer serves as
	    // scratch storage. A null result leaves the field empty.
	    GameState3.textBuffer = BaseCanvas.getStringTable(4).get(MenuScreen.profileFields[2]);
									
	    if (GameState3.textBuffer != null)
		((TextField)formItems.elementAt(0)).setString(GameState3.textBuffer);
		
	    break;
	}
	case 4: {
	    GameState3.textBuffer = BaseCanvas.getStringTable(4).get(MenuScreen.profileFields[4]);
									
	    if (GameState3.textBuffer != null)
		((TextField)formItems.elementAt(0)).setString(GameState3.textBuffer);
			
	    break;
	}
	case 5: {
	    // profileFields[13] packs two numbers as high*100+low, so 1234 shows 12 and 34; zero parts
	    // leave the field empty.
	    if ((MenuScreen.profileFields[11] > 0))
		((TextField)formItems.elementAt(0)).setString(MenuScreen.profileFields[11] + "");
			
	    if ((MenuScreen.profileFields[13] / 100) > 0)
		((TextField)formItems.elementAt(1)).setString(((MenuScreen.profileFields[13] / 100) + ""));

	    if ((MenuScreen.profileFields[13] % 100) > 0)
		((TextField)formItems.elementAt(2)).setString(((MenuScreen.profileFields[13] % 100) + ""));
									
	    break;
	}
	case 7:
	case 8: {
									
	    // The recipient and message text are only restored while the current or previous state is
	    // one of the messaging states. State 48 uses a one-field form, so its text sits at index 0
	    // rather than 1.
	    if (GameState3.prevState == 47 || GameState3.currentState == 47 ||
		GameState3.prevState == 12 || GameState3.currentState == 12 ||
		GameState3.prevState == 32 || GameState3.currentState == 32 ||
		GameState3.prevState == 33 || GameState3.currentState == 33 ||
		GameState3.prevState == 56 || GameState3.currentState == 56 ||
		GameState3.prevState == 72 || GameState3.currentState == 34) {
	    	
		// The recipient is prefilled only for chat channel 1, the same condition under which
		// buildForm puts the recipient field on the Form.
		if (MenuScreen.recipientName != null && MenuScreen.chatChannel == 1)
		    ((TextField)formItems.elementAt(0)).setString(MenuScreen.recipientName);

		if (currentText != null)
		    ((TextField)formItems.elementAt(1)).setString(currentText);
	    
		// Focus goes to the recipient field only when it is shown and has been edited; otherwise
		// it goes to the message field.
		if (MenuScreen.chatChannel == 1 && MenuScreen.recipientEdited == 1)
		    BaseCanvas.display.setCurrentItem(((TextField)formItems.elementAt(0)));
		else
		    BaseCanvas.display.setCurrentItem(((TextField)formItems.elementAt(1)));
				    
		// previousCaret starts at the preloaded caret so that the first caret move in
		// itemStateChanged has a reference point.
		previousCaret = ((TextField)formItems.elementAt(1)).getCaretPosition();
			    
	    } else if ((GameState3.prevState == 48 || GameState3.currentState == 48) && currentText != null) {
		((TextField)formItems.elementAt(0)).setString(currentText);
		// Same caret reference as above, taken from the single text field of the state 48 form.
		previousCaret = ((TextField)formItems.elementAt(0)).getCaretPosition();
	    }
			
	    break;
	}
	// Item 2's label text has its "x" and "y" markers replaced with 5 and 15 before the label is
	// set back.
	case 9: {
	    ((TextField)formItems.elementAt(0)).setString(MenuScreen.pendingName);
	    ((TextField)formItems.elementAt(1)).setString(MenuScreen.currentLabel);
	    ((StringItem)formItems.elementAt(2)).setLabel(GameUiHelper.replaceText(GameUiHelper.replaceText(((StringItem)formItems.elementAt(2)).getLabel(), "x", String.valueOf(5)),"y", String.valueOf(15)));
	    break;
	}
	case 10: {
	    ((TextField)formItems.elementAt(0)).setString(MenuScreen.currentLabel);
	    break;
	}
	case 11: {
	    ((TextField)formItems.elementAt(0)).setString(MenuScreen.currentLabel);
	    break;
	}
	case 12: {
	    // slots[0] and slots[5] hold keys into string table 4; a null lookup leaves the field
	    // empty.
	    GameState3.textBuffer = BaseCanvas.getStringTable(4).get(GameState.slots[0]);
									
	    if (GameState3.textBuffer != null)
		((TextField)formItems.elementAt(0)).setString(GameState3.textBuffer);
									
	    GameState3.textBuffer = BaseCanvas.getStringTable(4).get(GameState.slots[5]);
									
	    if (GameState3.textBuffer != null)
		((TextField)formItems.elementAt(1)).setString(GameState3.textBuffer);
			
	    break;
	}
	case 13: {
	    ((StringItem)formItems.elementAt(0)).setText(GameState.slots[4] + "");

	    ((TextField)formItems.elementAt(3)).setString((GameState.slots[1] <= 0) ? "" : ("" + GameState.slots[1]));
            
	    ((TextField)formItems.elementAt(1)).setString((GameState.slots[2] <= 0) ? "" : ("" + GameState.slots[2]));
            
	    ((TextField)formItems.elementAt(2)).setString((GameState.slots[3] <= 0) ? "" : ("" + GameState.slots[3]));
	    break;
	}
	case 14: {
	    ((TextField)formItems.elementAt(0)).setString(GameMenus.messageText);
	    break;
	}
	case 17: {
	    if (GameUiHelper.playerName != null) {
		((TextField)formItems.elementAt(0)).setString(GameUiHelper.playerName);
		((TextField)formItems.elementAt(1)).setString(GameUiHelper.playerName);
	    }
	    break;
	}
	case 18: {
	    if (GameController.userName != null)
		((TextField)formItems.elementAt(0)).setString(GameController.userName);

	    if (GameController.newPassword != null)
		((TextField)formItems.elementAt(1)).setString(GameController.newPassword);

	    break;
	}
	// timeValue packs hours*100+minutes, so 1430 shows "14" and "30". Unlike mode 5, zero parts
	// show as "0".
	case 22: {
	    ((TextField)formItems.elementAt(0)).setString(GameState.timeValue / 100 + "");
	    ((TextField)formItems.elementAt(1)).setString(GameState.timeValue % 100 + "");
	    break;
	}
	case 23: {		
	    if (GameController.guildText != null)
		((TextField)formItems.elementAt(0)).setString(GameController.guildText);

	    // gradeCode and classCode are one-based, with 0 meaning unset. For example, gradeCode 2
	    // selects index 1, and 0 keeps the default selection from buildForm.
	    if (GameController.gradeCode != 0)
		((ChoiceGroup)formItems.elementAt(1)).setSelectedIndex((GameController.gradeCode - 1), true);

	    if (GameController.idText != null)
		((TextField)formItems.elementAt(2)).setString(GameController.idText);

	    if (GameController.classCode != 0)
		((ChoiceGroup)formItems.elementAt(3)).setSelectedIndex((GameController.classCode - 1), true);
		
	    if (GameController.phoneText != null)
		((TextField)formItems.elementAt(4)).setString(GameController.phoneText);
		
	    break;
	}
	case 26: {
	    ((StringItem )formItems.elementAt(1)).setText(":" + MenuScreen.created);
	    break;
	}
	case 27: {
	    break;
	}
	case 30: {
	    // These fields come after any items from the layout, one per entry of MenuScreen.labels,
	    // with hints giving the label text.
	    int count = MenuScreen.labels.length;
	    for (int i = 0; i < count; i ++) {
		// Each field is limited to 6 characters and appended in label order, so on OK formItems
		// index i matches choiceIds[i].
		lastItem =  new TextField(MenuScreen.hints[i] + "(" + MenuScreen.labels[i] + ")",
					  "",
					  6,
					  TextField.ANY);
		this.append(lastItem);
		formItems.addElement(lastItem);
	    }
	    break;
	}
	}         
    }

    /**
     * Walks the layout rows for the mode. Column 0 picks the item kind and columns 1 to 3 hold its
     * parameters: text id, maximum size and constraints for a text field; command kind and text id
     * for a command; a Form index for focus; text id, choice type and stringIdTable row for a
     * choice group.
     */
    private void buildForm (int mode) {
		
	for (int k = 0; k < GameState3.formLayouts[mode].length; k++) {
			
	    switch (getFormValue(mode, k, 0))	{
				
	    case 0: {	// Text field
				
		// Label text, maximum size and TextField constraints come from columns 1, 2 and 3 of the
		// row.
		lastItem =  new TextField(
		    GameUiHelper.getText(getFormValue(mode, k, 1)),
		    "", 
		    getFormValue(mode, k, 2),
		    getFormValue(mode, k, 3)
		);
		// On the messaging screens the recipient field (label text 460) stays off the Form unless
		// chatChannel is 1, but is still kept in formItems at its index so that later code can
		// insert it.
		if (!((GameState3.currentState == 12 ||
		       GameState3.currentState == 47 ||
		       GameState3.currentState == 32 ||
		       GameState3.currentState == 33 ||
		       GameState3.prevState == 12 ||
		       GameState3.prevState == 47 ||
		       GameState3.prevState == 32 ||
		       GameState3.prevState == 33)
		      && lastItem.getLabel().equals(GameUiHelper.getText(460)) && MenuScreen.chatChannel != 1)) {
				
		    this.append(lastItem);
		}
		formItems.addElement(lastItem);
		break;
	    }
				
	    case 1:  {	// Command
		// Column 1 value 0 adds an OK command and value 1 adds a BACK command; other values add
		// nothing. commandAction dispatches on label text, so the text id in column 2 decides
		// which branch runs.
		if (getFormValue(mode, k, 1) == 0)

		    this.addCommand(new Command(GameUiHelper.getText(getFormValue(mode, k, 2)), Command.OK, 1));
				        
		else if (getFormValue(mode, k, 1) == 1) {
				        
		    this.addCommand(new Command(GameUiHelper.getText(getFormValue(mode, k, 2)), Command.BACK, 0));
		}
			
		break;
	    }
				
	    case 2:  {
		// Set focus to the form item with the given index
		BaseCanvas.display.setCurrentItem(this.get(getFormValue(mode, k, 1)));		
		break;
	    }
				
	    case 3:  {	// String item
				
		// The label comes from the text id in column 1; fillFields or commandAction sets the text
		// later.
		lastItem = new StringItem(
		    GameUiHelper.getText(getFormValue(mode, k, 1)) ,
		    ""
		);
				
		this.append(lastItem);
				
		formItems.addElement(lastItem);
		break;
	    }
				
	    case 4:  {	// Choice group
		GuiController.setDrawColor(-1);
				
		choiceGroup =  new ChoiceGroup(
		    GameUiHelper.getText(getFormValue(mode, k, 1)),
		    getFormValue(mode, k, 2)
		);
				
		short [] idArray = null;
		boolean [] flagsArray = null;
				
		// Mode 28 takes its choices from MenuScreen.labels and its selection from
		// MenuScreen.enabledFlags, so enabledFlags must be at least as long as labels for
		// setSelectedFlags to accept it.
		if (mode == 28) {
		    for (int i = 0, count = MenuScreen.labels.length; i < count; i ++) {
			choiceGroup.append(MenuScreen.labels[i], null);
		    }
		    choiceGroup.setSelectedFlags(MenuScreen.enabledFlags);
		} else {
		    // Column 3 selects the row of text ids; the number of choices is the row length.
		    idArray = stringIdTable[getFormValue(mode, k, 3)];
					
		    flagsArray = new boolean[idArray.length];
					
		    // A zero chatChannel is forced to 4 so that, outside form 23, the fourth choice is
		    // preselected; this also changes the shared value seen by later screens.
		    if (MenuScreen.chatChannel == 0)
			MenuScreen.chatChannel = 4;
					
		    // Mode 23 preselects the first choice. Other modes select index chatChannel-1, so
		    // chatChannel 4 selects index 3.
		    for (int i = 0; i < idArray.length; i ++) {
			choiceGroup.append(GameUiHelper.getText(idArray[i]), null);
						
			if (mode == 23) {
			    if (i == 0)
				flagsArray[i] = true;
			    else
				flagsArray[i] = false;
			} else {
			    if (i + 1 == MenuScreen.chatChannel)
				flagsArray[i] = true;
			    else
				flagsArray[i] = false;
			}
		    }

		    choiceGroup.setSelectedFlags(flagsArray);
		}
				
		this.append(choiceGroup);
		formItems.addElement(choiceGroup);
		break;
	    }
				
	    case 5: {	// Layout item, inserted into the form later
		// Each kind 5 row replaces the shared grid item. It gets centred layout but stays off the
		// Form until it is inserted on request.
		layoutItem = new CellGridItem("", BaseCanvas.display);
				
		layoutItem.setLayout(Item.LAYOUT_CENTER);
		break;
	    }
	    }
	}
		
    }
	
    /**
     * Returns column type of row pos in the layout for formNumber, or 0 for a negative form
     * number. A pos past the row count is reported through GameState3.logException before the
     * array is read.
     */
    private static short getFormValue(int formNumber, int pos, int type) {
	if (formNumber < 0)
	    return 0;
		
	try {
	    if (pos >= GameState3.formLayouts[formNumber].length) {
		throw new Exception("Exception : out of FORM range. FORM - " + formNumber);
	    }
	} catch (Exception e) {
	    GameState3.logException("", e);
	}
		
	return GameState3.formLayouts[formNumber][pos][type];
    }	
	
    /**
     * Checks the trimmed field text for the current mode and returns false if any check fails;
     * modes without a case always pass. Some first failures assign errorMessage and later ones
     * append, so several failures show as joined text. Where two checks both assign, only the
     * later message remains.
     */
    private boolean validate() {
	boolean 	canBeApplied = true;
		
	errorMessage = "";
		
	switch (mode) {
	case 0: {			
	    if (getFieldText(0).equals(""))  {						// Login field is Empty
		errorMessage = GameUiHelper.getText(156);
		canBeApplied = false;
	    }
	    
	    if (getFieldText(1).equals("")) {						// Password field is Empty
		errorMessage += GameUiHelper.getText(158);
		canBeApplied = false;
	    }
	    
	    if (!getFieldText(1).equals(getFieldText(2)))  {		// Password and Confirm password aren't same
		errorMessage += GameUiHelper.getText(159);
		canBeApplied = false;
	    }
	    
	    // Widths use displayWidth, so characters above 0x80 count twice. In mode 0 the login must
	    // be 6 to 11 wide and the password 6 to 10; "abc" has width 3 and fails.
	    if ((displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 11) || 
		(displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) < 6)  ||
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) > 10)  ||
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) < 6))  {
		errorMessage += GameUiHelper.getText(161);
		canBeApplied = false;
	    }
	    
	    // With groups 0x111, both the letter test (bit 0x10) and the digit test (bits 0x101) pass,
	    // so only ASCII letters and digits are accepted; "ab_1" fails at the underscore.
	    if(!(isValidChars(((TextField)formItems.elementAt(0)).getString().trim(), 0x111) && 
		 isValidChars(((TextField)formItems.elementAt(1)).getString().trim(), 0x111))) {
		errorMessage += GameUiHelper.getText(162);
		canBeApplied = false;
	    }
	    
	    break;
	}
	case 1: {
	    
	    if (getFieldText(0).equals("")) {						// Login field is Empty
		errorMessage = GameUiHelper.getText(156);
		canBeApplied = false;
	    }
	    if (getFieldText(1).equals("")) {						// Password field is Empty
		errorMessage += GameUiHelper.getText(158);
		canBeApplied = false;
	    }
			
	    // Login mode allows a login width from 1 to 11, unlike registration, where the minimum is
	    // 6.
	    if ((displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 11)   || 
		(displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) < 1)  ||
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) > 10) || 
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) < 6))  {
		errorMessage += GameUiHelper.getText(161);
		canBeApplied = false;
	    }
			
	    if(!(isValidChars(((TextField)formItems.elementAt(0)).getString().trim(), 0x111) && 
		 isValidChars(((TextField)formItems.elementAt(1)).getString().trim(), 0x111))) {
		errorMessage += GameUiHelper.getText(162);
		canBeApplied = false;
	    }
	    
	    break;
	}
	case 2: {
	    if (getFieldText(0).equals(""))  {
		errorMessage = GameUiHelper.getText(156);
		canBeApplied = false;
	    }

	    // Both failures assign, so a login that is too wide replaces the empty-field message.
	    if (displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 10) {
		errorMessage = GameUiHelper.getText(252);
		canBeApplied = false;
	    }
	    break;
	}
	case 3: {
			
	    // Only an upper width limit is checked; an empty field passes.
	    if ((displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 10))  {
		errorMessage = GameUiHelper.getText(252);
		canBeApplied = false;
	    }
			
	    break;
	}
	case 9: {
			
	    if (displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 10) {
		errorMessage = GameUiHelper.getText(878);
		canBeApplied = false;
	    }
	    
	    break;
	}
	case 15:{
	    if (getFieldText(0).equals("")) {
		errorMessage = GameUiHelper.getText(157);
		canBeApplied = false;
	    }
	    
	    if (getFieldText(1).equals("")) {
		errorMessage += GameUiHelper.getText(158);
		canBeApplied = false;
	    }
	   
	    if (!(isValidChars(((TextField)formItems.elementAt(0)).getString().trim(), 0x111) && 
		  isValidChars(((TextField)formItems.elementAt(1)).getString().trim(), 0x111))) {
		errorMessage += GameUiHelper.getText(162);
		canBeApplied = false;
	    }
	    break;
	}
	case 16: {
	    if (getFieldText(0).equals("")) {
		errorMessage = GameUiHelper.getText(247);
		canBeApplied = false;
	    }
			
	    if (displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 10) {
		errorMessage = GameUiHelper.getText(252);
		canBeApplied = false;
	    }

	    break;
	}
	case 18: {
	    if (getFieldText(0).equals("")) {
		errorMessage = GameUiHelper.getText(156);
		canBeApplied = false;
	    }

	    if (getFieldText(1).equals("")) {
		errorMessage = GameUiHelper.getText(158);
		canBeApplied = false;
	    }

	    if (getFieldText(2).equals("")) {
		errorMessage += GameUiHelper.getText(158);
		canBeApplied = false;
	    }
	   
	    // Fields 2 and 3 must match. Widths are checked for fields 0 to 2, and only fields 1 and 2
	    // go through the character test.
	    if (!getFieldText(2).equals(getFieldText(3))) {
		errorMessage += GameUiHelper.getText(159);
		canBeApplied = false;
	    }
			
	    if ((displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 11) || 
		(displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) < 1)  ||
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) > 10) || 
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) < 6) || 
		(displayWidth(((TextField)formItems.elementAt(2)).getString().trim()) > 10) || 
		(displayWidth(((TextField)formItems.elementAt(2)).getString().trim()) < 6))  {
		errorMessage += GameUiHelper.getText(161);
		canBeApplied = false;
	    }
			
	    if(!(isValidChars(((TextField)formItems.elementAt(1)).getString().trim(), 0x111) && 
		 isValidChars(((TextField)formItems.elementAt(2)).getString().trim(), 0x111))) {
		errorMessage += GameUiHelper.getText(186);
		canBeApplied = false;
	    }
	    
	    break;
	}
	case 19: {
	    // Both fields must be filled and equal, 3 to 6 wide, and made of letters and digits.
	    if (getFieldText(0).equals("") ||
		getFieldText(1).equals("")) {
		errorMessage = GameUiHelper.getText(158);
		canBeApplied = false;
	    }
	    
	    if (!getFieldText(0).equals(getFieldText(1)))  {
		errorMessage += GameUiHelper.getText(159);
		canBeApplied = false;
	    }
			
	    if ((displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 6) || 
		(displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) < 3)  ||
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) > 6) || 
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) < 3))  {
		errorMessage += GameUiHelper.getText(1178);
		canBeApplied = false;
	    }
			
	    if(!(isValidChars(((TextField)formItems.elementAt(0)).getString().trim(), 0x111) && 
		 isValidChars(((TextField)formItems.elementAt(1)).getString().trim(), 0x111))) {
		errorMessage += GameUiHelper.getText(186);
		canBeApplied = false;
	    }
	    
	    break;
	}
	case 20: {
			
	    // All three fields must be filled, fields 1 and 2 must match, and each must be 3 to 6
	    // wide.
	    if (getFieldText(0).equals("") ||
		getFieldText(1).equals("") ||
		getFieldText(2).equals("")) {
		errorMessage = GameUiHelper.getText(158);
		canBeApplied = false;
	    }
	   
	    if (!getFieldText(1).equals(getFieldText(2))) {
		errorMessage += GameUiHelper.getText(159);
		canBeApplied = false;
	    }
			
	    if ((displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 6) || 
		(displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) < 3)  ||
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) > 6) || 
		(displayWidth(((TextField)formItems.elementAt(1)).getString().trim()) < 3) || 
		(displayWidth(((TextField)formItems.elementAt(2)).getString().trim()) > 6) || 
		(displayWidth(((TextField)formItems.elementAt(2)).getString().trim()) < 3))  {
		errorMessage += GameUiHelper.getText(1178);
		canBeApplied = false;
	    }
			
	    if(!(isValidChars(((TextField)formItems.elementAt(0)).getString().trim(), 0x111) && 
		 isValidChars(((TextField)formItems.elementAt(1)).getString().trim(), 0x111) &&
		 isValidChars(((TextField)formItems.elementAt(2)).getString().trim(), 0x111))) {
		errorMessage += GameUiHelper.getText(186);
		canBeApplied = false;
	    }
	    
	    break;
	}
	case 21: {
	    if (getFieldText(0).equals("")) {
		errorMessage = GameUiHelper.getText(158);
		canBeApplied = false;
	    }
	    
	    // A single field with the same 3 to 6 width and character rules as modes 19 and 20.
	    if ((displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) > 6) || 
		(displayWidth(((TextField)formItems.elementAt(0)).getString().trim()) < 3))  {
		errorMessage += GameUiHelper.getText(1178);
		canBeApplied = false;
	    }
			
	    if (!isValidChars(((TextField)formItems.elementAt(0)).getString().trim(), 0x111)) {
		errorMessage += GameUiHelper.getText(186);
		canBeApplied = false;
	    }
	    
	    break;
	}
	case 31:
	case 32: {
	    // Both modes only require the first field to be non-empty.
	    if (getFieldText(0).equals("")) {
	    	errorMessage = GameUiHelper.getText(247);		 
	    	canBeApplied = false;
	    }
			
	    break;
	}
	}
		
	return canBeApplied;
    }
	
    /**
     * Returns trimmed text for a TextField or StringItem and null for any other item, such as a
     * ChoiceGroup. Callers chain equals on the result, so they may only pass indexes of text
     * items.
     */
    private String getFieldText (int fieldNumber) {
		
	if (formItems.elementAt(fieldNumber) instanceof TextField) {
	    return ((TextField)formItems.elementAt(fieldNumber)).getString().trim();
	} else	if (formItems.elementAt(fieldNumber) instanceof StringItem) {
	    return ((StringItem)formItems.elementAt(fieldNumber)).getText().trim();
	} else
	    return null;
    }
	
    /**
     * Acts only in modes 7 and 8 and tells items apart by label text. For the message field it
     * compares the new length with lastLength to separate deletions, insertions and plain caret
     * moves, keeping each inserted code whole. The recipient label marks the recipient as edited,
     * and the channel label shows or hides the recipient field.
     */
    public final void itemStateChanged(Item item) {
	if (mode == 7 || mode == 8) {
	    if (item.getLabel().equals(GameUiHelper.getText(461))) {
				
		caretPos = ((TextField)item).getCaretPosition();
				
		currentText = ((TextField)item).getString();
				
		// When no span is hit during a deletion, shift stays 1, the single removed character used
		// to move later spans.
		int shift = 1;

		// Text got shorter. If the caret lies in [start, start+length) of a used slot, the rest of
		// that span is removed from its start. Length minus one characters are deleted, the count
		// left after the edit took one character. For example, a span at 5 with length 4 and the
		// caret at 6 deletes 3 characters from 5 and moves the caret to 5.
		if (lastLength > currentText.length()) {
		    // Text got shorter: a code span touched by the caret is removed entirely
		    for (int i = 0; i < 3; i ++) {
			if (caretPos >= codeSpans[i * 3] &&
			    caretPos	< codeSpans[i * 3] + codeSpans[i * 3 + 1]) {
						
			    ((TextField)item).delete(codeSpans[i * 3], codeSpans[i * 3 + 1] - 1);
						
			    // shift becomes the whole span length so that later spans move left by it; the
			    // slot is then emptied.
			    shift = codeSpans[i * 3 + 1];
			    caretPos = codeSpans[i * 3];
			    codeSpans[i * 3 + 1] = 0;
			    codeSpans[i * 3] = 0;
						
			    // The code text is dropped from the table of the current state: pendingCodes for
			    // messaging states, or the page code table of the current cursor group in state
			    // 48.
			    if (GameState3.currentState == 47 ||
				GameState3.currentState == 12 ||
				GameState3.currentState == 32 ||
				GameState3.currentState == 33)
			    {
				MenuScreen.codeCount --;
				MenuScreen.pendingCodes[i] = null;
			    }
			    else if (GameState3.currentState == 48) {
				MenuScreen.pageCounts[GuiController.cursorGroup] --;
				MenuScreen.pageCodes[GuiController.cursorGroup][i] = null;
			    }
						
			    break;
			}
		    }
					
		    // Spans starting after the caret move left by shift. For example, one deleted
		    // character before a span at 10 moves it to 9.
		    for (int j = 0; j < 3; j ++) {
			if (caretPos < codeSpans[j * 3]) {
							
			    codeSpans[j * 3] -= shift;
			}
		    }
		} else if (lastLength < currentText.length()) {
		    // Text got longer: typing inside a code span is undone
		    shift = currentText.length() - lastLength;
					
		    // Text got longer. The insertion started at caretPos-shift, and if that point is
		    // strictly inside a span shifted by shift, the inserted characters are deleted again.
		    // For example, a span at 5 with length 4, one typed character and the caret at 7
		    // passes 7>6 and 7<10, so one character at 6 is removed. The early return leaves
		    // lastLength unchanged, which matches the restored text length.
		    for (int i = 0; i < 3; i ++) {
			if (caretPos > codeSpans[i * 3] + shift &&
			    caretPos	< codeSpans[i * 3] + codeSpans[i * 3 + 1] + shift) {
						
			    ((TextField)item).delete(caretPos - shift, shift);
						
			    previousCaret = caretPos;
			    currentText = ((TextField)item).getString();
						
			    return;
			}
		    }
					
		    // Spans at or after the insertion point move right by the inserted count; inserting 2
		    // characters with the caret ending at 5 moves a span at 5 to 7.
		    for (int j = 0; j < 3; j ++) {
			if (caretPos <= codeSpans[j * 3] + shift) {
							
			    codeSpans[j * 3] += shift;
			}
		    }
					
		} else {
		    // Caret moved: keep it out of code spans
		    for (int i = 0; i < 3; i ++) {
			// Caret moved with the length unchanged. A caret inside a span snaps to the span start
			// when it moved left and to the span end when it moved right. For example, span 5 with
			// length 4, previous caret 4 and caret 6 gives 9. The snapped value is stored only in
			// caretPos and previousCaret.
			if (caretPos > codeSpans[i * 3] &&
			    caretPos < codeSpans[i * 3] + codeSpans[i * 3 + 1]) {
							
			    if (caretPos < previousCaret)
				caretPos = codeSpans[i * 3];
			    else
				caretPos = codeSpans[i * 3] + codeSpans[i * 3 + 1];
						
			}
		    }
		}
				
		// These values are the reference for the next event; null text counts as length 0.
		previousCaret = caretPos;
		if (currentText == null)
		    lastLength = 0;
		else
		    lastLength = currentText.length();
				
	    }
	    else if (item.getLabel().equals(GameUiHelper.getText(460))) {
				
		// Once set, the send command uses the typed recipient instead of
		// MenuScreen.defaultRecipient.
		MenuScreen.recipientEdited = 1;
				
	    }
	    else if (item.getLabel().equals(GameUiHelper.getText(450))) {
				
		// Choice indexes are zero-based and chatChannel is one-based; value 1 is the mode that
		// shows the recipient field.
		MenuScreen.chatChannel = choiceGroup.getSelectedIndex() + 1;
				
		// Switching to channel 1 puts the recipient field back at Form position 0 and focuses it.
		// Leaving channel 1 removes it only if it is at position 0, so repeated events do not
		// insert or delete twice.
		if (MenuScreen.chatChannel == 1 && 
		    !this.get(0).getLabel().equals(GameUiHelper.getText(460))) {
				
		    this.insert(0, ((TextField)formItems.elementAt(0)));
				
		    MenuScreen.recipientEdited = 1;
					
		    BaseCanvas.display.setCurrentItem(((TextField)formItems.elementAt(0)));
				
		}
		else if (MenuScreen.chatChannel != 1 && 
		    this.get(0).getLabel().equals(GameUiHelper.getText(460))) {
				
		    this.delete(0);
				
		    BaseCanvas.display.setCurrentItem(choiceGroup);
		}
				
	    }
	}
    }
	
    /**
     * Repaints through the shared gameState held by cMIDlet.
     */
    private static void refreshScreen () {
	cMIDlet.gameState.repaintScreen();
    }

    /**
     * Dispatches on the command label text. Text 9 validates and stores per mode, and text 10
     * closes the grid item or leaves the form. The remaining labels handle the price preview, the
     * page save, the grid, the state changes, sending and restoring the message.
     * UnsupportedEncodingException from any branch is only logged.
     */
    public final void commandAction(Command command, Displayable d) {
		
	try {
			
	    // On failed validation an Alert shows errorMessage for 3000 ms and then returns to this
	    // form, so the user can correct the input.
	    if (command.getLabel().equals(GameUiHelper.getText(9))) {
				
		if (validate()) {
		    switch (mode) 	{
		    case 0: {
			GameController.registerName = ((TextField)formItems.elementAt(0)).getString();
			GameController.registerPassword = ((TextField)formItems.elementAt(1)).getString();
			refreshScreen();
			GuiController.cursorGroup = 3;
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 1: {
			// The selected server and role are cleared only when the login or password actually
			// changed.
			if (!((TextField)formItems.elementAt(0)).getString().equals(GameController.userName) ||
			    !((TextField)formItems.elementAt(1)).getString().equals(GameController.password)) {
			    GameController.userName = ((TextField)formItems.elementAt(0)).getString();
			    GameController.password = ((TextField)formItems.elementAt(1)).getString();
			    GameController.selectedServerName = "";
			    GameController.selectedRoleId = "";
			}
			GuiController.cursorGroup = 3;
			refreshScreen();
			cMIDlet.gameState.repaint();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 2: {
			GameController.newRoleName = ((TextField)formItems.elementAt(0)).getString();
			// Only one nick request may be pending; retryCount is only increased here.
			if (GameController.retryCount == 0) {
			    if (!GameUiHelper.isNotBlank(GameController.newRoleName)) {
				GameState3.showMessageDefault(GameUiHelper.getText(247), 5000, 0);
			    } else {
				BaseCanvas.connection.sendPacket((short) 103);
				GameController.retryCount ++;
			    }
			}
			refreshScreen();
			GameState3.reloadNeeded = true;
			BaseCanvas.flushScreen();
			break;
		    }
		    case 3: {
			// store receives the old key and returns the key that is saved back into
			// profileFields[2].
			MenuScreen.profileFields[2] = BaseCanvas.getStringTable(4).store(MenuScreen.profileFields[2], ((TextField)formItems.elementAt(0)).getString());
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 4: {
			if (!getFieldText(0).equals("")) {
			    // Markers "[\C]" become "[\c]" before storing; an empty field sets the key to 0.
			    MenuScreen.profileFields[4] = BaseCanvas.getStringTable(4).store(MenuScreen.profileFields[4], replaceMarker(((TextField)formItems.elementAt(0)).getString(), "C", "c"));
			} else {
			    MenuScreen.profileFields[4] = 0;
			}
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 5: {
		    	try {
		    		if (!getFieldText(0).equals("")) {
		    			MenuScreen.profileFields[11] = Integer.parseInt(((TextField)formItems.elementAt(0)).getString());
		    		} else {
		    			MenuScreen.profileFields[11] = 0;
		    		}
		    				
		    		if (!getFieldText(1).equals("")) {
		    			// The two number fields are packed as first*100+second, so 12 and 34 give
		    			// 1234, the form fillFields splits again.
		    			MenuScreen.profileFields[13] = Integer.parseInt(((TextField)formItems.elementAt(1)).getString()) * 100;
		    		} else {
		    			MenuScreen.profileFields[13] = 0;
		    		}
		    				
		    		if (!getFieldText(2).equals("")) {
		    			MenuScreen.profileFields[13] += Integer.parseInt(((TextField)formItems.elementAt(2)).getString());			
		    		} 
		    			
		    		// Negative values and unparsable input both end in showInvalidNumber.
		    		if (MenuScreen.profileFields[12] < 0 ||
		    				MenuScreen.profileFields[11] < 0 ||
		    				MenuScreen.profileFields[13] < 0) {
		    			MenuScreen.showInvalidNumber();
		    		}
		    		refreshScreen();
		    		GameState3.reloadNeeded = true;
		    			
		    	} catch (NumberFormatException e) {
		    		refreshScreen();
		    		GameState3.reloadNeeded = true;
		    		MenuScreen.showInvalidNumber();
		    			
		    		GameState3.logException("", e);			
		    	}  
		    	break;
		    }
		    case 6: {
			// The request is built from the field text and its size stored in Buffers.outSize
			// before the packet id chosen by MenuScreen.requestIndex is sent.
			Buffers.outSize = MenuScreen.buildRequest(((TextField)formItems.elementAt(0)).getString());
			BaseCanvas.connection.sendPacket(MenuScreen.packetIds[MenuScreen.requestIndex]);
			cMIDlet.gameState.repaintScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 9: {
			MenuScreen.pendingName = ((TextField)formItems.elementAt(0)).getString();
			MenuScreen.currentLabel = ((TextField)formItems.elementAt(1)).getString();
			// chatLines is cleared and rewrapped from the new label text with the default font
			// selected.
			BaseCanvas.clearLines(GameState3.chatLines, 0, 0);
			GameState3.selectDefaultFont();
			BaseCanvas.wrapText(GameState3.chatLines, MenuScreen.currentLabel, 170, 21, 20);
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 10: {
			String input;
			input = ((TextField)(formItems.elementAt(0))).getString();
			// Blank input is sent as an empty string.
			MenuScreen.sendCommand(MenuScreen.filterCommand(), GameUiHelper.isNotBlank(input) ? input : "");
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 11: {
			String input;
			input = ((TextField)(formItems.elementAt(0))).getString();
			// Non-blank input is lowercased before it is sent.
			MenuScreen.sendCommand((byte)0, GameUiHelper.isNotBlank(input) ? input.toLowerCase() : "");
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 12: {
			GameState3.textBuffer = ((TextField)formItems.elementAt(0)).getString().trim();
			// A blank first field shows a message and resets slots[0] to its default id. Otherwise
			// the old table entry is removed before the new text is stored under a fresh key.
			if (!GameUiHelper.isNotBlank(GameState3.textBuffer)) {
			    GuiController.showMessage(GameUiHelper.getText(1168));
			    GuiController.dialogShown = true;
			    GameState.slots[0] = GameState.defaultSlotIds[0];
			} else {
			    if (GameState.slots[0] != 0)
				BaseCanvas.getStringTable(4).remove(GameState.slots[0]);
			    GameState.slots[0] = BaseCanvas.getStringTable(4).store(-1, GameState3.textBuffer);

			    GameState3.textBuffer = ((TextField)formItems.elementAt(1)).getString().trim();
			    // A blank second field keeps the previous slots[5] entry; non-blank text is stored
			    // lowercased.
			    if (GameUiHelper.isNotBlank(GameState3.textBuffer)) {
				if (GameState.slots[5] != 0)
				    BaseCanvas.getStringTable(4).remove(GameState.slots[5]);
				GameState.slots[5] = BaseCanvas.getStringTable(4).store(-1, GameState3.textBuffer.toLowerCase());
			    }

			    // The update packet is only sent when GameState.updatesEnabled is set, using the
			    // texts just stored.
			    if (GameState.updatesEnabled) {
				Buffers.outSize = GameState.buildStallText(
				    BaseCanvas.getStringTable(4).get(GameState.slots[0]),
				    BaseCanvas.getStringTable(4).get(GameState.slots[5]));
				BaseCanvas.connection.sendPacket((short) 2103);
			    }
			}
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 13: {
			try {
			    if (!getFieldText(0).equals("")) {
				// slots[4] is parsed from the StringItem text that fillFields wrote, so it comes
				// back unchanged.
				GameState.slots[4] = Integer.parseInt(((StringItem)formItems.elementAt(0)).getText());
			    } else {
				GameState.slots[4] = 0;
			    }
							
			    if (!getFieldText(3).equals("")) {
				GameState.slots[1] = Integer.parseInt(((TextField)formItems.elementAt(3)).getString());
			    } else {
				GameState.slots[1] = 0;
			    }
			    if (!getFieldText(1).equals("")) {		    	
				GameState.slots[2] = Integer.parseInt(((TextField)formItems.elementAt(1)).getString());
			    } else {
				GameState.slots[2] = 0;
			    }
			    if (!getFieldText(2).equals("")) {
				GameState.slots[3] = Integer.parseInt(((TextField)formItems.elementAt(2)).getString());
			    } else {
				GameState.slots[3] = 0;
			    }
			
			    // All values must be non-negative. If all three prices are zero, a message is
			    // shown. Otherwise the item under the secondary table cursor is priced, with
			    // moveDir used as scratch for its cell slot and -1 meaning no packet.
			    if (GameState.slots[4] >= 0 &&
				GameState.slots[1] >= 0 &&
				GameState.slots[2] >= 0 &&
				GameState.slots[3] >= 0) {
			
				if (GameState.slots[1] == 0 &&
				    GameState.slots[2] == 0 &&
				    GameState.slots[3] == 0) {
						
				    GuiController.showMessage(GameUiHelper.getText(1166));
				    GuiController.dialogShown = true;
				} else {
				    GameState3.moveDir = GameState.secondaryTable.cellSlots[GameState.secondaryTable.cursor];
							
				    if (GameState3.moveDir != -1)	{
					Buffers.outSize = GameState.buildPriceRequest(
					    GameState.secondaryTable.items[GameState3.moveDir].ints, GameState.slots[1],
					    GameState.slots[2],
					    GameState.slots[3]
					);
					
					BaseCanvas.connection.sendPacket((short) 2106);
				    }
				}
			    } else {
				MenuScreen.showInvalidNumber();
			    }
						
			} catch (NumberFormatException e) {
			    MenuScreen.showInvalidNumber();
			    GameState3.logException("", e);
			} finally {
			    refreshScreen();
			    GameState3.reloadNeeded = true;
			}
						
			break;
		    } 
		    case 14: {
			GameMenus.messageText = ((TextField)formItems.elementAt(0)).getString();
			BaseCanvas.clearLines(GameState3.listBox, 0, 0);
			GameState3.selectDefaultFont();
			BaseCanvas.wrapText(GameState3.listBox, GameMenus.messageText, 183, 21, 20);
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 15: {
			GameMenus.nameInput = ((TextField)formItems.elementAt(0)).getString();
			GameMenus.secondInput = ((TextField)formItems.elementAt(1)).getString();
								
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 16: {
			GameMenus.thirdInput = ((TextField)formItems.elementAt(0)).getString();
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 17: {
			// playerName changes only when the first field is filled and matches the second;
			// otherwise a message dialog is shown.
			if (getFieldText(0).equals("")) {
			    GuiController.showMessage(GameUiHelper.getText(822));
			    GuiController.dialogShown = true;
			}
			else {
			    if (!getFieldText(0).equals(getFieldText(1))) {
				GuiController.showMessage( GameUiHelper.getText(818));
				GuiController.dialogShown = true;
			    }
			    else {
				GameUiHelper.playerName = getFieldText(0);
			    }
			}
			// In state 69 phoneRow is set to 2 whichever outcome above occurred.
			if (GameState3.currentState == 69)
			    GameController.phoneRow = 2;
								
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 18: {
			GameController.userName = ((TextField)formItems.elementAt(0)).getString();
			GameController.newPassword = ((TextField)formItems.elementAt(1)).getString();
			GameController.confirmPassword = ((TextField)formItems.elementAt(2)).getString();
								
			refreshScreen();
			GuiController.cursorGroup = 4;
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 19: {
			GameController.confirmPassword = ((TextField)formItems.elementAt(0)).getString();
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 20: {
			GameController.newPassword = ((TextField)formItems.elementAt(0)).getString();
			GameController.confirmPassword = ((TextField)formItems.elementAt(1)).getString();
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 21: {
			GameController.confirmPassword = ((TextField)formItems.elementAt(0)).getString();
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 22: {
			int hours = 0;
			int minutes = 0;
			String text;

			text = ((TextField)formItems.elementAt(0)).getString();
			if (text != null && !text.equals(""))
			    hours = Integer.parseInt(text);

			text = ((TextField)formItems.elementAt(1)).getString();
			if (text != null && !text.equals(""))
			    minutes = Integer.parseInt(text);
			
			// Empty fields count as 0, so "9" and "5" give 905 and two empty fields give 0.
			GameState.timeValue = hours * 100 + minutes; 
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 23: {
				
			GameController.guildText = ((TextField)formItems.elementAt(0)).getString();
						
			// Choice indexes are zero-based, so adding 1 keeps 0 free to mean unset, as fillFields
			// expects.
			GameController.gradeCode = (((ChoiceGroup)formItems.elementAt(1)).getSelectedIndex() + 1);
						
			GameController.idText = ((TextField)formItems.elementAt(2)).getString();

			GameController.classCode = (((ChoiceGroup)formItems.elementAt(3)).getSelectedIndex() + 1);
						
			GameController.phoneText = ((TextField)formItems.elementAt(4)).getString();		
			GameController.detailRow = 5;
			refreshScreen();
			// Screen redrawing
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 24: {
			try {
			    if (!getFieldText(0).equals("")) {
				MenuScreen.goldAmount = Integer.parseInt(((TextField)formItems.elementAt(0)).getString());
			    } else {
				MenuScreen.goldAmount = 0;
			    }
							
			    if (MenuScreen.goldAmount < 0 ) {
				MenuScreen.showInvalidNumber();
			    }

			} catch (NumberFormatException e) {
			    MenuScreen.showInvalidNumber();
			    GameState3.logException("", e);
			} finally {
			    refreshScreen();
			    GameState3.reloadNeeded = true;
			}							
			break;
		    }
		    case 25: {
			try {
			    if (!getFieldText(0).equals("")) {
				MenuScreen.goldReserve = Integer.parseInt(((TextField)formItems.elementAt(0)).getString());
			    }
			    else {
				MenuScreen.goldReserve = 0;
			    }
							
			    if (!getFieldText(1).equals("")) {
				MenuScreen.lastItem = Integer.parseInt(((TextField)formItems.elementAt(1)).getString());
			    }
			    else {
				MenuScreen.lastItem = 0;
			    }
							
			    if (MenuScreen.goldReserve < 0 ||
				MenuScreen.lastItem < 0) {
				MenuScreen.showInvalidNumber();
			    } 
							
			} catch (NumberFormatException e) {
			    MenuScreen.showInvalidNumber();
			    GameState3.logException("", e);
			} finally {
			    refreshScreen();
			    GameState3.reloadNeeded = true;
			}		
			break;
		    }
		    case 26: {
			try {
			    if (!getFieldText(0).equals("")) {
				MenuScreen.quantity = Integer.parseInt(((TextField)formItems.elementAt(0)).getString());
			    } else {
				MenuScreen.quantity = 0;
			    }
							
			    if (MenuScreen.quantity < 0 ) {
				MenuScreen.showInvalidNumber();
			    } else {
				String prefix;
				prefix = GameUiHelper.getText(1171);		
				// The total is quantity times the unit value at choiceBuffer[messagePos*3+2],
				// split by /100 and %100 into two units labelled with texts 350 and 351. For
				// example, quantity 3 and unit 250 give 750, shown as 7 and 50, and a total below
				// 100 omits the first part.
				GameState3.moveDir = MenuScreen.quantity * MenuScreen.choiceBuffer[GameScreenController.messagePos * 3 + 2];

				if (GameState3.moveDir / 100 > 0)
				    prefix = prefix + GameState3.moveDir / 100 + GameUiHelper.getText(350);

				String total;
				total = prefix + GameState3.moveDir % 100 + GameUiHelper.getText(351);
								
				// The unit value is formatted the same way into textBuffer, with moveDir reused as
				// scratch, before it is joined with the quantity and total for the prompt.
				GameState3.moveDir = MenuScreen.choiceBuffer[GameScreenController.messagePos * 3 + 2] / 100;

				if (GameState3.moveDir > 0)
				    GameState3.textBuffer = GameState3.moveDir + GameUiHelper.getText(350);
				else
				    GameState3.textBuffer = "";
								
				GameState3.textBuffer = GameState3.textBuffer + MenuScreen.choiceBuffer[GameScreenController.messagePos * 3 + 2] % 100 + GameUiHelper.getText(351);
								
				GameState3.textBuffer = 
				    MenuScreen.quantity + GameUiHelper.getText(348) + GameUiHelper.getText(1152) 
				    + GameState3.textBuffer + total;
						
				GuiController.showPrompt(1372, 1, GameState3.textBuffer, false);
										
				GuiController.dialogShown = true;
			    }
							
			} catch (NumberFormatException e) {
			    MenuScreen.showInvalidNumber();
			    GameState3.logException("", e);
			} finally {
			    refreshScreen();
			    GameState3.reloadNeeded = true;
			}
			break;
		    }
		    case 27: {
			String text;
			int amount;

			text = ((TextField)formItems.elementAt(0)).getString();
			// A blank field gives 0, and only positive amounts are applied, scaled by 100: 5
			// becomes 500.
			amount = GameUiHelper.isNotBlank(text) ? Integer.parseInt(text) : 0;
			if (amount > 0)
			    MenuScreen.applyAmount(amount * 100);

			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 28: {
			// The selected choice index maps to the id at the same index of MenuScreen.choiceIds.
			int selectedIndex = ((ChoiceGroup)formItems.elementAt(0)).getSelectedIndex();
			MenuScreen.sendSelection(MenuScreen.selectionCommand(), MenuScreen.choiceIds[selectedIndex]);
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 29: {
			String buffer;
			buffer = ((TextField)(formItems.elementAt(0))).getString();
								
			if (!GameUiHelper.isNotBlank(buffer))
			    buffer = "";
			else
			    buffer = buffer.toLowerCase();
								
			MenuScreen.sendCommand((byte)2, buffer);
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 30: {
			Vector choices = new Vector();
			TextField textField;
			int k = MenuScreen.labels.length;
			for (int i = 0; i < k; i ++) {
			    textField = ((TextField)formItems.elementAt(i));
			    if (GameUiHelper.isNotBlank(textField.getString())) {
				choices.addElement(String.valueOf(MenuScreen.choiceIds[i]));
				choices.addElement(textField.getString());
			    }
			}
			// choices holds id and text pairs, so half its size is the number of filled fields;
			// choiceIds values must fit in a byte.
			int count = choices.size() / 2;
			byte [] fields = new byte[count];
			String [] values = new String[count];
			for (int i = 0; i < count; i ++) {
			    // Each id was stored as text, so it is parsed back to a byte here.
			    fields[i] = Byte.parseByte((String)choices.elementAt(i * 2));
			    values[i] = (String)choices.elementAt(i * 2 + 1);
			}
			
			MenuScreen.sendEntryPairs(fields, values);
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    case 31:
		    case 32: {
			// The entry text is sent for MenuScreen.currentEntry, which is passed in two argument
			// positions with -1 between them.
			MenuScreen.sendRowText(MenuScreen.currentEntry, -1, ((TextField)(formItems.elementAt(0))).getString(), MenuScreen.currentEntry);
			refreshScreen();
			GameState3.reloadNeeded = true;
			break;
		    }
		    }
		} else {
		    Alert alert = new Alert(GameUiHelper.getText(187));
		    alert.setString(errorMessage);
		    alert.setTimeout(3000);
		    BaseCanvas.display.setCurrent(alert, this);
		}
			    
		BaseCanvas.flushScreen();
			    
	    } else if (command.getLabel().equals(GameUiHelper.getText(10))) {
						
		// The grid item has an empty label. For channel 1 in the messaging states it sits at Form
		// position 2, otherwise at position 1, so the first back command closes it and only a
		// later one leaves the form.
		if ((GameState3.currentState == 12 || 
		     GameState3.currentState == 47 || 
		     GameState3.currentState == 32 ||
		     GameState3.currentState == 33) && 
		    (MenuScreen.chatChannel == 1) &&
		    (this.size() > 2) &&
		    (this.get(2).getLabel().equals("")))
		{
		    this.delete(2);
								
		} else if ((GameState3.currentState == 48 || 
			    GameState3.currentState == 12 || 
			    GameState3.currentState == 47 || 
			    GameState3.currentState == 32 || 
			    GameState3.currentState == 33) && 
			   (this.size() > 1) && 
			   (this.get(1).getLabel().equals("")))
		{
		    this.delete(1);
								
		} else	{		
		    // Leaving the form clears the message text, every code span and every pending code, so
		    // the next editor starts empty.
		    refreshScreen();
									
		    currentText = null;						
									
		    for (int i = 0; i < codeSpans.length; i ++) {
			codeSpans[i] = 0;		    	
		    }
		    for (int i = 0; i < MenuScreen.pendingCodes.length; i ++) {
			MenuScreen.pendingCodes[i] = null;
		    }
		    MenuScreen.codeCount = 0;
							
		    GameState3.reloadNeeded = true;							
		}
						
	    } else if (command.getLabel().equals(GameUiHelper.getText(1932))) {

		// Preview for mode 26 only: the same total as the OK branch, written into item 2 with a
		// ":" prefix and no prompt.
		switch (mode) {
		case 26: {
		    if (!getFieldText(0).equals("")) {
			MenuScreen.quantity = Integer.parseInt(((TextField)formItems.elementAt(0)).getString());
		    } else {
			MenuScreen.quantity = 0;
		    }

		    if (MenuScreen.quantity < 0)
			MenuScreen.showInvalidNumber();

		    GameState3.moveDir = MenuScreen.quantity * MenuScreen.choiceBuffer[GameScreenController.messagePos * 3 + 2];
		    MenuScreen.priceText = ":";

		    if (GameState3.moveDir / 100 > 0)
			MenuScreen.priceText = MenuScreen.priceText + GameState3.moveDir / 100 + GameUiHelper.getText(350);

		    MenuScreen.priceText = MenuScreen.priceText + GameState3.moveDir % 100 + GameUiHelper.getText(351);
		    ((StringItem)formItems.elementAt(2)).setText(MenuScreen.priceText);
		    break;
		}
		}
						
	    } else if (command.getLabel().equals(GameUiHelper.getText(467))) {
						
		switch (mode) {
		case 8: {
		    // The page text of the current cursor group is saved with "[\C]" markers turned into
		    // "[\c]". caretPos and lastLength move to the end of the saved text.
		    currentText = ((TextField)formItems.elementAt(0)).getString();
		    currentText = replaceMarker(currentText, "C", "c");
		    caretPos = currentText.length();

		    if (currentText == null)
			lastLength = 0;
		    else
			lastLength = currentText.length();

		    MenuScreen.pageTexts[GuiController.cursorGroup] = currentText;
		    refreshScreen();
		    GameState3.reloadNeeded = true;
		    break;
		}
		}
	    } else if (command.getLabel().equals(GameUiHelper.getText(463))) {
		switch (mode) {
		case 7: {
		    int offset;
								
		    // With the recipient shown the Form holds one more item, so the grid goes to position
		    // offset-2: 2 with a recipient, 1 without.
		    if (MenuScreen.chatChannel == 1)
			offset = 4;
		    else
			offset = 3;
					
		    // The size check inserts the grid only once; if it is already shown, focus simply
		    // moves to it.
		    if (this.size() < offset) {
			currentText = ((TextField)formItems.elementAt(1)).getString();
			this.insert(offset - 2, layoutItem);
		    }
				
		    BaseCanvas.display.setCurrentItem(layoutItem);				
		    break;
		}
		case 8: {
		    // The single-field form has one item, so the grid is appended once as position 1.
		    if (this.size() < 2) {
			currentText = ((TextField)formItems.elementAt(0)).getString();
			this.append(layoutItem);
		    }

		    BaseCanvas.display.setCurrentItem(layoutItem);
		    break;
		}
		}
	    } else if (command.getLabel().equals(GameUiHelper.getText(464)) && MenuScreen.codeCount < MenuScreen.pendingCodes.length) {
		switch (mode) {
		case 7: {
		    MenuScreen.recipientName = ((TextField)formItems.elementAt(0)).getString();
		    break;
		}
		}

		switch (mode) {
		case 7:
		case 8: {
		    // The current text is saved before the state switch so it can be restored on return.
		    // lastLength is synced so the next item event does not see a false length change.
		    GameState3.queueState(25);

		    if (mode == 7) {
			currentText = ((TextField)formItems.elementAt(1)).getString();
		    } else {
			currentText = ((TextField)formItems.elementAt(0)).getString();
			MenuScreen.pageTexts[MenuScreen.pageIndex] = currentText;
		    }

		    if (currentText == null)
			lastLength = 0;
		    else
			lastLength = currentText.length();

		    refreshScreen();
		    GameState3.reloadNeeded = true;
		    break;
		}
		}
	    } else if (command.getLabel().equals(GameUiHelper.getText(465)) && MenuScreen.codeCount < MenuScreen.pendingCodes.length) {
		switch (mode) {
		case 7: {
		    MenuScreen.recipientName = ((TextField)formItems.elementAt(0)).getString();
		    break;
		}
		}

		switch (mode) {
		case 7:
		case 8: {
		    // Same as the branch above but queues state 37.
		    GameState3.queueState(37);

		    if (mode == 7) {
			currentText = ((TextField)formItems.elementAt(1)).getString();
		    } else {
			currentText = ((TextField)formItems.elementAt(0)).getString();
			MenuScreen.pageTexts[MenuScreen.pageIndex] = currentText;
		    }

		    if (currentText == null)
			lastLength = 0;
		    else
			lastLength = currentText.length();

		    refreshScreen();
		    GameState3.reloadNeeded = true;
		    break;
		}
		}
	    } else if (command.getLabel().equals(GameUiHelper.getText(466))) {
		switch (mode) {
		case 7: {
		    currentText = ((TextField)formItems.elementAt(1)).getString();
		    currentText = replaceMarker(currentText, "C", "c");

		    // An empty message is not sent. Sending to the player's own name breaks out of the
		    // switch early, which also skips the refresh and reset below.
		    if (currentText.length() > 0) {
			MenuScreen.recipientName = ((TextField)formItems.elementAt(0)).getString();

			if (MenuScreen.recipientName.equals(GameState3.player.name))
			    break;

			// The channel is read from the choice group again, so the send uses the current
			// selection.
			MenuScreen.chatChannel = choiceGroup.getSelectedIndex() + 1;

			// Unless the recipient was edited, MenuScreen.defaultRecipient is used.
			if (MenuScreen.recipientEdited == 0)
			    Buffers.outSize = MenuScreen.writeMessage(MenuScreen.defaultRecipient);
			else
			    Buffers.outSize = MenuScreen.writeMessage(MenuScreen.recipientName);

			MenuScreen.lastRecipient = MenuScreen.recipientName;
			MenuScreen.lastChannel = MenuScreen.chatChannel;
			BaseCanvas.connection.sendPacket((short) 1801);

			// A local ConnectionInfo echoes the sent message into the chat list with the sender,
			// team, channel and codes.
			ConnectionInfo session = new ConnectionInfo();
			session.sender = GameState3.player.name;
			session.flags = GameState3.player.team;
			session.channel = MenuScreen.chatChannel;
			// tags is sized by codeCount, which must equal the number of non-null pendingCodes or
			// the copy below overflows or leaves null slots.
			session.tags = new String[MenuScreen.codeCount];

			// k counts the copied codes and only advances for non-null slots, so the tags stay
			// packed in order.
			int k = 0;

			if (MenuScreen.codeCount != 0) {
			    for (int i = 0; i < MenuScreen.pendingCodes.length; i ++) {
				if (MenuScreen.pendingCodes[i] != null) {
				    session.tags[k] = MenuScreen.pendingCodes[i];
				    k ++;
				}
			    }
			}

			// name is the recipient for mode 1 and the unit's own label otherwise; team 2 or 3
			// picks the second name color.
			session.wrapWidth = 0;

			String title;
			if (session.channel == 1) {
			    session.name = MenuScreen.recipientName;
			    title = GameState.colorText(GameUiHelper.getText(439) + GameUiHelper.getText(440) + session.name + GameUiHelper.getText(441) + ":", MenuScreen.channelColors[session.channel]);
			} else {
			    session.name = GameState3.player.name;

			    String text;
			    if (session.flags != 2 && session.flags != 3)
				text = GameState.colorText(session.name, -12748289);
			    else
				text = GameState.colorText(session.name, -13720310);

			    title = text + GameState.colorText(":", MenuScreen.channelColors[session.channel]);
			}

			// The entry text is the title plus the message rendered by formatSpans, coloured with
			// the channel's text colour at channelColors[channel+10].
			if (session.name != null) {
			    MenuScreen.addEntry(session,
				title + GameState.colorText(
				    MenuScreen.formatSpans(currentText, codeSpans, session.channel, false),
				    MenuScreen.channelColors[session.channel + 10]));
			}

			// Text, spans and codes are copied to the last-message fields so the restore command
			// can rebuild this message. The live copies are then cleared.
			MenuScreen.lastMessageText = currentText;
			System.arraycopy(codeSpans, 0, MenuScreen.lastMessageSpans, 0, codeSpans.length);
			currentText = null;
			lastLength = 0;
			for (int i = 0; i < codeSpans.length; i ++) {
			    codeSpans[i] = 0;
			}
			for (int i = 0; i < MenuScreen.pendingCodes.length; i ++) {
			    MenuScreen.lastMessageCodes[i] = MenuScreen.pendingCodes[i];
			    MenuScreen.pendingCodes[i] = null;
			}

			MenuScreen.codeCount = 0;
		    }

		    refreshScreen();
		    GameState3.reloadNeeded = true;
		    break;
		}
		}
	    } else if (command.getLabel().equals(GameUiHelper.getText(462))) {
		// Restore the last sent message
		MenuScreen.recipientName = MenuScreen.lastRecipient;
		// A missing previous message restores as empty strings rather than null.
		if (MenuScreen.recipientName == null)
		    MenuScreen.recipientName = "";

		currentText = MenuScreen.lastMessageText;
		if (currentText == null)
		    currentText = "";

		((TextField)formItems.elementAt(0)).setString(MenuScreen.recipientName);
		((TextField)formItems.elementAt(1)).setString(currentText);
		MenuScreen.recipientEdited = 1;

		// The Form is rebuilt only when the channel differs. Returning to channel 1 appends the
		// recipient, message and choice group, while leaving channel 1 for another channel drops
		// the recipient.
		if (MenuScreen.chatChannel != MenuScreen.lastChannel) {
		    if (MenuScreen.lastChannel == 1) {
			this.deleteAll();
			this.append((TextField)formItems.elementAt(0));
			this.append((TextField)formItems.elementAt(1));
			this.append(choiceGroup);
		    } else if (MenuScreen.chatChannel == 1) {
			this.deleteAll();
			this.append((TextField)formItems.elementAt(1));
			this.append(choiceGroup);
		    }

		    MenuScreen.chatChannel = MenuScreen.lastChannel;

		    // Six flags match the six choices of stringIdTable row 0; only index lastChannel-1 is
		    // selected.
		    boolean [] flagsArray = new boolean[6];
		    for (int i = 0; i < flagsArray.length; i ++) {
			if (i + 1 == MenuScreen.chatChannel)
			    flagsArray[i] = true;
			else
			    flagsArray[i] = false;
		    }
		    choiceGroup.setSelectedFlags(flagsArray);
		}

		// The saved codes and spans replace the live ones.
		System.arraycopy(MenuScreen.lastMessageCodes, 0, MenuScreen.pendingCodes, 0, MenuScreen.lastMessageCodes.length);
		System.arraycopy(MenuScreen.lastMessageSpans, 0, codeSpans, 0, MenuScreen.lastMessageSpans.length);

		// The restored codes count again, and edits are measured from the restored text.
		MenuScreen.codeCount = 0;
		// codeCount is recounted from the non-null restored codes, keeping it equal to what the
		// send code copies into tags.
		for (int i = 0; i < MenuScreen.pendingCodes.length; i ++) {
		    if (MenuScreen.pendingCodes[i] != null)
			MenuScreen.codeCount ++;
		}
		lastLength = currentText.length();
	    }
	    
	}
	catch (UnsupportedEncodingException e) {
	    GameState3.logException("", e);
	}
		
    }
	
    /**
     * Appends "#" and a two-digit MenuScreen.hashNumber to currentText, so 7 gives "#07" and 12
     * gives "#12". Nothing is added when the result would pass 32 characters. The text is then
     * written to the message field: index 1 in mode 7, index 0 otherwise.
     */
    public final void appendHashSuffix () {
	if (currentText.length() + 3 > 32)
	    return;
		
	if (MenuScreen.hashNumber > 9)
	    currentText += "#" + MenuScreen.hashNumber;
	else
	    currentText +=  "#0" + MenuScreen.hashNumber;
		
	if (mode == 7)
	    ((TextField)formItems.elementAt(1)).setString(currentText);
	else
	    ((TextField)formItems.elementAt(0)).setString(currentText);
		
    }	

    /**
     * Counts characters above 0x80 as width 2 and all others as 1, so "ab" plus one such character
     * gives 4.
     */
    private static int displayWidth (String text) {
	int width = 0;
		
	for (int i = 0; i < text.length(); i ++) {
	    if (text.charAt(i) > 0x80)
		width += 2;
	    else
		width ++;
	}
		
	return width;
    }	

    /**
     * Each character must pass one of the allowed groups: bit 0x10 admits ASCII letters and bits
     * 0x101 admit digits. The first other character returns false, and an empty string returns
     * true.
     */
    private static boolean isValidChars (String text, int allowedGroups) {
	for (int i = 0; i < text.length(); i ++) {
		
	    if ((allowedGroups & 0x10) != 0 &&
		((text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') ||
		 (text.charAt(i) >= 'a' && text.charAt(i) <= 'z')))
		continue;
		
	    if ((allowedGroups & 0x101) != 0 &&
		(text.charAt(i) >= '0' && text.charAt(i) <= '9'))
		continue;
			
	    return false;	
	}
		
	return true;
    }
	
    /**
     * Finds each "[\" + pattern + "]" and replaces the single character at index+2, so "[\C]x"
     * becomes "[\c]x". pattern and replacement must each be one character, and the loop only ends
     * because the replacement differs from the pattern.
     */
    private static String replaceMarker (String target, String pattern, String replacement) {
	int index;
		
	index = target.indexOf("[\\" + pattern + "]");
		
	while (index != -1) {
			
	    target = target.substring(0, index + 2) + replacement + target.substring(index + 3);
			
	    index = target.indexOf("[\\" + pattern + "]");
	}
		
	return target;
    }
}
