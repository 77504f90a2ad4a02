/*
 * Shows a MIDP Form for text entry and passes the result to an EventListener. The static show
 * methods cut initial texts to the field sizes, call GameMain.resetGame and make the new form the
 * displayable, and each constructor records it in current. On OK, commandAction picks the listener
 * call by which fields exist; OK and Back both switch the display back to GameMain and clear
 * current.
 */
package unnamed;

import elvodex.main.MyMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextInputForm extends Form implements CommandListener {

    private Command okCommand;
    private Command backCommand;
    private TextField nameField;
    private TextField valueField;
    private TextField extraField;
    private EventListener listener;
    private int constraints;
    /**
     * Last form built; set to null once a command is handled.
     */
    public static TextInputForm current = null;
    /**
     * Passed unchanged to storeEntry or storeRecord.
     */
    private byte mode;

    /**
     * A single-field form; the TextField constructor rejects initial text longer than maxSize,
     * which is why callers cut the text first.
     */
    private TextInputForm(String title, String label, String text, int maxSize, int constraints, EventListener callback) {
        super(title);
        this.constraints = constraints;
        this.listener = callback;
        // Command types 4 and 2 are the MIDP OK and BACK types.
        this.okCommand = new Command("确定", 4, 0);
        this.backCommand = new Command("返回", 2, 0);
        this.nameField = new TextField(label, text, maxSize, constraints);
        append(this.nameField);
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
        current = this;
    }

    private TextInputForm(String label1, String label2, String label3, int size1, int size2, int size3, String text1, String text2, String text3, int constraints1, int constraints2, int constraints3, EventListener callback, byte mode) {
        super("");
        this.listener = callback;
        this.okCommand = new Command("确定", 4, 0);
        this.backCommand = new Command("返回", 2, 0);
        this.nameField = new TextField(label1, text1, size1, constraints1);
        append(this.nameField);
        this.valueField = new TextField(label2, text2, size2, constraints2);
        append(this.valueField);
        // The third field exists only when label3 is not empty; label3 must not be null.
        if (!label3.equals("")) {
            this.extraField = new TextField(label3, text3, size3, constraints3);
        }
        if (this.extraField != null) {
            append(this.extraField);
        }
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
        current = this;
        this.mode = mode;
    }

    public TextInputForm(String title, EventListener callback) {
        super(title);
        this.listener = callback;
        this.okCommand = new Command("确定", 4, 0);
        this.backCommand = new Command("返回", 2, 0);
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
        current = this;
    }

    /**
     * Field sizes are fixed at 13 and 10 whatever the size arguments; the first field uses
     * TextField.URL (4) and the second TextField.PASSWORD (65536). A 16-character text1 is cut to
     * its first 13 characters.
     */
    public static void show(String title, String label, int size1, int size2, int size3, int size4, String text1, String text2, EventListener callback) {
        if (text1.length() > 13) {
            text1 = text1.substring(0, 13);
        }
        if (text2.length() > 10) {
            text2 = text2.substring(0, 10);
        }
        GameMain.resetGame();
        MyMidlet.setDisplayable(new TextInputForm(title, label, "", 13, 10, 0, text1.length() > 13 ? text1.substring(0, 13) : text1, text2.length() > 10 ? text2.substring(0, 10) : text2, "", 4, 65536, 0, callback, (byte) 0));
    }

    /**
     * The first field is fixed at 13 characters with constraint 4, while the second and third take
     * their size and constraints from the arguments and their texts are cut to fit.
     */
    public static void showWithLimits(String label1, String label2, String label3, int size1, int size2, int size3, int constraints1, int constraints2, int constraints3, String text1, String text2, String text3, EventListener callback, byte mode) {
        if (text1.length() > 13) {
            text1 = text1.substring(0, 13);
        }
        if (text2.length() > size2) {
            text2 = text2.substring(0, size2);
        }
        if (text3.length() > size3) {
            text3 = text3.substring(0, size3);
        }
        GameMain.resetGame();
        MyMidlet.setDisplayable(new TextInputForm(label1, label2, label3, 13, size2, size3, text1.length() > 13 ? text1.substring(0, 13) : text1, text2.length() > size2 ? text2.substring(0, size2) : text2, text3.length() > size3 ? text3.substring(0, size3) : text3, 4, constraints2, constraints3, callback, mode));
    }

    /**
     * The label states the limit, built from maxLength, and the title gets a trailing colon.
     */
    public static void showWithTitle(String title, int maxLength, int constraints, String initial, EventListener callback) {
        if (initial.length() > maxLength) {
            initial = initial.substring(0, maxLength);
        }
        GameMain.resetGame();
        StringBuffer buffer = UiUtil.appendString((StringBuffer) null, "不能超过");
        UiUtil.appendNumber(buffer, maxLength);
        UiUtil.appendString(buffer, "个字符！");
        TextInputForm form = new TextInputForm(title + ":", buffer.toString(), initial.length() > maxLength ? initial.substring(0, maxLength) : initial, maxLength, constraints, callback);
        MyMidlet.setDisplayable(form);
    }

    /**
     * With three fields the raw strings go to storeEntry, with two to storeRecord. A single field
     * is trimmed and measured with UiUtil.byteLength: if that exceeds the field's max size, such
     * as 10 against 8, a message page opens and the listener is not called. The form closes in
     * every OK case, that one included.
     */
    public final void commandAction(Command cmd, Displayable parent) {
        boolean handled = false;
        if (this.okCommand == cmd) {
            String trimmed = this.nameField.getString().trim();
            short trimmedLength = UiUtil.byteLength(trimmed);
            if (this.extraField != null) {
                this.listener.storeEntry(this.nameField.getString(), this.valueField.getString(), this.extraField.getString(), this.mode);
            } else if (this.valueField != null) {
                this.listener.storeRecord(this.nameField.getString(), this.valueField.getString(), this.mode);
            } else if (trimmedLength > this.nameField.getMaxSize()) {
                ScreenManager.getInstance().openMessage("文字超过长度，请重新输入");
            } else {
                this.listener.hasRecord(trimmed, this.constraints);
            }
            handled = true;
        } else if (this.backCommand == cmd) {
            handled = true;
        }
        if (handled) {
            MyMidlet.setDisplayable(GameMain.getInstance());
            current = null;
        }
    }

    /**
     * Acts as if Back were pressed.
     */
    public final void onBack(boolean b) {
        commandAction(this.backCommand, GameMain.getInstance());
    }
}
