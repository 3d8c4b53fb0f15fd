/*
 * Shows a game's local top-five score table and talks to a remote score server to upload a score,
 * register a name and password, and download the server's chart. A background thread started by
 * startUpload or startChart runs the screen as a state machine on the state field, one step every
 * 100 ms. Each step repaints, then acts on the last key seen by keyPressed, then clears that key.
 * States 0 and 1 show the local table and the new-high-score name screen, 2 and 3 the
 * name/password screen, 4 to 6 perform the chart, upload and signup requests, and 7 to 9 show
 * their results until FIRE moves to nextState. The name, password and local table persist in a
 * record store that the constructor loads and run rewrites, and Form screens using okCommand and
 * cancelCommand edit the name and password through commandAction.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Canvas, thread body and form listener in one object; paint and run share all fields, so a state
 * change made by run is drawn on the next pass of its loop.
 */
public final class ScoreCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * Pixel height of one table row; paint draws each row box 4 pixels shorter to leave a gap, and
     * rowsPerPage is derived from it.
     */
    public int rowHeight;
    /**
     * Each base URL ends in '?' so query parameters can be appended directly, and all three share
     * the host chosen in the constructor.
     */
    public String uploadUrl;
	public String signupUrl;
    public String chartUrl;

    /**
     * Both fields are rebuilt together every time a name or password Form is opened, even when
     * only one is on the form, so validateInput and commandAction can always read both.
     */
    public TextField nameField;
    public TextField passwordField;

    /**
     * Index of the last downloaded chart row (row count minus one), not the count itself; paint
     * draws rows 0 to entryCount, and paging stops at entryCount / rowsPerPage.
     */
    public int entryCount;

    /**
     * Held in fields only for the length of one request in run; each request closes and nulls them
     * when it completes normally.
     */
    public HttpConnection connection;
    public InputStream inputStream;

    public Display display;
    public Displayable prevDisplayable;

    public int width;
    public int height;

    /**
     * Game action of the most recent key press, written by keyPressed and read then reset to 0 by
     * run once per pass, so at most one key is handled per 100 ms step and presses between passes
     * overwrite each other.
     */
    public int keyAction;
    
    /**
     * rowsPerPage rows fit above the button bar, pageIndex selects which block of rows is shown,
     * and cursor is the focused control, whose meaning depends on state.
     */
    public int rowsPerPage;
    public int cursor;
    public int pageIndex;
    
    /**
     * state drives both paint and run; nextState is where the result screens 7 to 9 go when FIRE
     * is pressed.
     */
    public int state, nextState;
    /**
     * Counts loop passes; paint uses tick % 3 to bob the page arrows by 0 to 2 pixels.
     */
    public int tick;
    
    public int gameId;
    public int score;
    /**
     * True while the table screen offers upload, download and cancel; false for the chart-only
     * view with download and cancel, which changes both the button layout and how cursor wraps.
     */
    public boolean uploadMode;
    /**
     * Number of chart entries requested from the server; it also sizes messages at topCount * 4 so
     * the parsed triples fit.
     */
    public int topCount;

    public boolean running;
    /**
     * Set when the last chart request produced rows to list; when false, state 7 shows messages as
     * plain centred lines instead.
     */
    public boolean scoresLoaded;

    public int bgColor;
    public int borderColor;
    public int focusColor;
    public int rowColor;
    public int highlightColor;
    public int buttonColor;

    /**
     * Local table of names and scores kept as strings, best first, so index 0 is rank 1.
     */
    public String[] lName;
    public String[] lScore;

    /**
     * Size of the local table; the record layout and the record ids used in the constructor and
     * run are computed from it.
     */
    public int len = 5;

    /**
     * Text for the result screens: either a few centred status lines or, after a chart download, a
     * flat list of rank, name and score triples.
     */
    public String[] messages;

    /**
     * 1-based rank the new score would take in the local table, or len + 1 when it beats no stored
     * score.
     */
    public int insertIndex;
    public String userName;
    public String userPass;

    public Command okCommand;
    public Command cancelCommand;

    public Form form;

    /**
     * Builds the URLs and colours, sizes the page from the canvas height, and loads the persisted
     * name, password and table, creating defaults on first use.
     */
    public ScoreCanvas(Display display, Displayable prevDisplayable) {
        rowHeight = 40;
        // The score server's host (and port), -Dscore.server=host:port; the game's own by default.
        String server = System.getProperty("score.server");
        if (server == null) {
            server = "203.0.113.10";
        }
        uploadUrl = "http://" + server + "/recvGS.aspx?";
		signupUrl = "http://" + server + "/signup.aspx?";
        chartUrl = "http://" + server + "/chart.aspx?";
        topCount = 10;
        scoresLoaded = false;

        entryCount = 9;

        running = true;

	    bgColor = 0x8396C3;

        focusColor = 0xF8F8F8;
        
        buttonColor = 0xA6CAF0;

        borderColor = 0x122C71;

        rowColor = 0xCBD8F2;
        
        highlightColor = 0xCBD8F2;

        lName = new String[len];
        lScore = new String[len];

        // Both commands use the BACK type; commandAction tells them apart by identity, not by type
        // or label.
        okCommand = new Command("确定", Command.BACK, 1);
        cancelCommand = new Command("取消", Command.BACK, 1);

        this.display = display;
        this.prevDisplayable = prevDisplayable;

        width = getWidth();
        height = getHeight();

        // 40 pixels are kept for the margins and button bar. Example: a 208-pixel-high canvas
        // gives (208 - 40) / 40 = 4 rows per page.
        rowsPerPage = (height - 40) / rowHeight;

        // Records: 1 name, 2 password, then name/score pairs, last the string lengths
        try {
            // Opened with create set to true, so the first run gets an empty store and takes the
            // branch that writes defaults.
            RecordStore rs = RecordStore.openRecordStore("score_send", true);

            // With len 5 this writes 13 records: the name as 1, the password as 2, each name/score
            // pair as 3-4, 5-6 and so on up to 11-12, and the length record as 13.
            if (rs.getNumRecords() <= 0) {

                userName = "YourName";
                userPass = "123456";

                byte[] buff = userName.getBytes();
                rs.addRecord(buff, 0, buff.length);

                buff = userPass.getBytes();
                rs.addRecord(buff, 0, buff.length);

                for (int i = 0; i < lName.length; i++) {
                    lName[i] = "empty";
                }

                for (int i = 0; i < lScore.length; i++) {
                    lScore[i] = "0";
                }

                for (int i = 0; i < lName.length; i++) {
                    buff = lName[i].getBytes();
                    rs.addRecord(buff, 0, buff.length);

                    buff = lScore[i].getBytes();
                    rs.addRecord(buff, 0, buff.length);
                }

                // The length record holds one byte per stored string, in the same order as the
                // records, so loading can cut each string back to its saved length.
                buff = new byte[lName.length * 2 + 2];
                buff[0] = (byte) userName.length();
                buff[1] = (byte) userPass.length();
                for (int i = 0; i < lName.length; i++) {
                    buff[i * 2 + 2] = (byte) lName[i].length();
                    buff[i * 2 + 2 + 1] = (byte) lScore[i].length();
                }
                rs.addRecord(buff, 0, buff.length);
            }
            else {

                // Record 13 (for len 5) is read first because its lengths are needed to trim every
                // other record.
                byte[] buff = rs.getRecord(lName.length * 2 + 3);
                int len1 = buff[0];
                int len2 = buff[1];

                byte[] buff1 = rs.getRecord(1);
                userName = new String(buff1);
                userName = userName.substring(0, len1);

                buff1 = rs.getRecord(2);
                userPass = new String(buff1);
                userPass = userPass.substring(0, len2);

                for (int i = 0; i < lName.length; i++) {
                    buff1 = rs.getRecord(i * 2 + 3);
                    lName[i] = new String(buff1);
                    lName[i] = lName[i].substring(0, buff[i * 2 + 2]);

                    buff1 = rs.getRecord(i * 2 + 3 + 1);
                    lScore[i] = new String(buff1);
                    lScore[i] = lScore[i].substring(0, buff[i * 2 + 2 + 1]);
                }
            }

            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Starts the loop thread in upload mode and picks the first screen: the name-entry screen
     * (state 1) when gameScore beats a local score, otherwise the table (state 0).
     */
    public final void startUpload(int gameId, int gameScore) {
        cursor = 0;
        pageIndex = 0;
        tick = 0;
        state = 0;
        uploadMode = true;

        this.gameId = gameId;
        score = gameScore;

        running = true;
        new Thread(this).start();

        // Walks from the bottom rank up, overwriting insertIndex each time gameScore is higher, so
        // it ends at the highest rank beaten. Example: scores 500, 400, 300, 200, 100 and
        // gameScore 350 set it to 5, then 4, then 3, where it stays, so 350 becomes rank 3 at
        // array index 2. A tie beats nothing, because the test is strictly greater.
        insertIndex = lName.length + 1;
        for (int i = lName.length; i > 0; i--) {
            int score = Integer.parseInt(lScore[i - 1]);
            if (gameScore > score) {
                insertIndex = i;
            }
        }

        if (insertIndex != lName.length + 1) {
            state = 1;
            pageIndex = 0;
        }
        else {
            state = 0;
        }

        display.setCurrent(this);
    }

    /**
     * Starts the loop thread in chart-only mode on the table screen; the chart is only fetched
     * after the user presses the download button, and top is the entry count requested.
     */
    public final void startChart(int gameId, int top) {
        topCount = top;

        this.gameId = gameId;

        cursor = 0;
        pageIndex = 0;
        tick = 0;
        state = 0;
        uploadMode = false;

        running = true;
        new Thread(this).start();

        display.setCurrent(this);
    }

    /**
     * Same as startChart with a request for the top 10 entries.
     */
    public final void startDefaultChart(int gameId) {
        startChart(gameId, 10);
    }

    /**
     * Draws the screen for the current state over a full background fill, then a two-pixel frame;
     * it only reads fields and never changes state.
     */
    public final void paint(Graphics g) {
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height + 20);

        g.setColor(0x000000);

        int i;

        switch (state) {
            case 0:
                // Draws the slice of the local table for the current page, with row positions
                // relative to the page's first row. Example with 4 rows per page: page 1 shows
                // only index 4, in row slot 0, labelled rank 5.
                for (i = pageIndex * rowsPerPage; i < len && i < pageIndex * rowsPerPage + rowsPerPage; i++) {
                    g.setColor(rowColor);
                    g.fillRect(5, 12 + (i - pageIndex * rowsPerPage) * rowHeight, width - 10, rowHeight - 4);
                    g.setColor(borderColor);
                    g.drawRect(5, 12 + (i - pageIndex * rowsPerPage) * rowHeight, width - 10, rowHeight - 4);
                    g.setColor(0x000000);
                    g.drawString("" + (i + 1), 8, 19 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.LEFT);

                    g.setColor(0x000000);
                    g.drawString(lName[i], width / 2 + 7, 16 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(lScore[i], width / 2 + 7, 14 + rowHeight / 2 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
                }
                if (pageIndex > 0) {
                    drawUpArrow(width / 2, 3 + tick % 3, g);
                }
                // (len - 1) / rowsPerPage is the last page index; with len 5 and 4 rows per page
                // it is 1, so the down arrow appears only on page 0.
                if (pageIndex < (len - 1) / rowsPerPage) {
                    drawDownArrow(width / 2, rowsPerPage * rowHeight + 16 - tick % 3, g);
                }


                // Upload mode lays out three buttons: upload, download and cancel at cursor 0, 1
                // and 2. Chart mode shows download at cursor 0 and cancel at cursor 1 in the
                // right-hand slot.
                if (cursor == 0) {
                    if (uploadMode) {
                        drawButton(20, height - 22, "上传", true, g);
                    }
                    else {
                        drawButton(20, height - 22, "下载", true, g);
                    }
                }
                else {
                    if (uploadMode) {
                        drawButton(20, height - 22, "上传", false, g);
                    }
                    else {
                        drawButton(20, height - 22, "下载", false, g);
                    }
                }


                if (cursor == 1) {
                    if (uploadMode) {
                        drawButton(width / 2, height - 22, "下载", true, g);
                    }
                    else {
                        drawButton(width - 25, height - 22, "取消", true, g);
                    }
                }
                else {
                    if (uploadMode) {
                        drawButton(width / 2, height - 22, "下载", false, g);
                    }
                    else {
                        drawButton(width - 25, height - 22, "取消", false, g);
                    }
                }

                // Only upload mode has a third button; the unfocused cancel is drawn here just
                // when uploadMode is set, because in chart mode the right-hand cancel was already
                // drawn above.
                if (cursor == 2) {
                    drawButton(width - 25, height - 22, "取消", true, g);
                }
                else {
                    if (uploadMode) {
                        drawButton(width - 25, height - 22, "取消", false, g);
                    }
                }

                break;
            // The name box at y 50 is filled in a colour that marks focus, and the name is drawn
            // last so it sits on top of the box.
            case 1:
                g.drawString("高分！", 20, 10, Graphics.TOP | Graphics.LEFT);
                g.drawString("请输入姓名:", 20, 30, Graphics.TOP | Graphics.LEFT);

                if (cursor == 0) {
                    g.setColor(focusColor);
                    g.fillRect(5, 50, width - 10, 20);
                }
                else {
                    g.setColor(highlightColor);
                    g.fillRect(5, 50, width - 10, 20);
                }

                if (cursor == 1) {
                    drawButton(25, height - 22, "确定", true, g);
                }
                else {
                    drawButton(25, height - 22, "确定", false, g);
                }

                if (cursor == 2) {
                    drawButton(width - 25, height - 22, "取消", true, g);
                }
                else {
                    drawButton(width - 25, height - 22, "取消", false, g);
                }

                g.setColor(0x000000);
                g.drawString(userName, width / 2, 50, Graphics.TOP | Graphics.HCENTER);
                break;
            // States 2 and 3 draw the same screen: the name box at cursor 0, the password box at
            // cursor 1, then the upload, register and cancel buttons at cursor 2 to 4.
            case 2:
            case 3:
                g.drawString("请输入姓名密码:", 5, 10, Graphics.TOP | Graphics.LEFT);
                if (cursor == 0) {
                    g.setColor(focusColor);
                    g.fillRect(42, 30, width - 47, 20);
                }
                else {
                    g.setColor(highlightColor);
                    g.fillRect(42, 30, width - 47, 20);
                }
                if (cursor == 1) {
                    g.setColor(focusColor);
                    g.fillRect(42, 60, width - 47, 20);
                }
                else {
                    g.setColor(highlightColor);
                    g.fillRect(42, 60, width - 47, 20);
                }

                if (cursor == 2) {
                    drawButton(25, height - 22, "上传", true, g);
                }
                else {
                    drawButton(25, height - 22, "上传", false, g);
                }
                if (cursor == 3) {
                    drawButton(width / 2, height - 22, "注册", true, g);
                }
                else {
                    drawButton(width / 2, height - 22, "注册", false, g);
                }
                if (cursor == 4) {
                    drawButton(width - 25, height - 22, "取消", true, g);
                }
                else {
                    drawButton(width - 25, height - 22, "取消", false, g);
                }

                g.setColor(0x000000);
                g.drawString("姓名:", 3, 30, Graphics.TOP | Graphics.LEFT);
                g.drawString(userName, width / 2 + 20, 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("密码:", 3, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString(userPass, width / 2 + 20, 60, Graphics.TOP | Graphics.HCENTER);
                break;
            // The wait screens 4 to 6 are painted before run performs the blocking request in the
            // same state, because run repaints before it acts.
            case 4:
                g.drawString("正在查询高分", width / 2, height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("请稍候.....", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                g.drawString("正在上传成绩", width / 2, height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("请稍候.....", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 6:
                g.drawString("正在注册", width / 2, height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("请稍候.....", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            // Chart result: either the status lines or the downloaded rows. messages holds three
            // strings per row, so row i uses messages[i * 3] to messages[i * 3 + 2].
            case 7:
                if (!scoresLoaded) {
                    for (i = 0; i < messages.length; i++) {
                        g.drawString(messages[i], width / 2, height / 2 - 50 + i * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                else {
                    // The bound is entryCount + 1 because entryCount is the index of the last row.
                    for (i = pageIndex * rowsPerPage; i < entryCount + 1 && i < pageIndex * rowsPerPage + rowsPerPage; i++) {
                        g.setColor(rowColor);
                        g.fillRect(5, 12 + (i - pageIndex * rowsPerPage) * rowHeight, width - 10, rowHeight - 4);
                        g.setColor(borderColor);
                        g.drawRect(5, 12 + (i - pageIndex * rowsPerPage) * rowHeight, width - 10, rowHeight - 4);
                        g.setColor(0x000000);
                        g.drawString(messages[i * 3], 8, 19 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.LEFT);

                        g.setColor(0x000000);
                        g.drawString(messages[i * 3 + 1], width / 2 + 7, 16 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(messages[i * 3 + 2], width / 2 + 7, 14 + rowHeight / 2 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (pageIndex > 0) {
                        drawUpArrow(width / 2, 3 + tick % 3, g);
                    }
                    if (pageIndex < entryCount / rowsPerPage) {
                        drawDownArrow(width / 2, rowsPerPage * rowHeight + 16 - tick % 3, g);
                    }
                }
                drawButton(width / 2, height - 22, "确定", true, g);

                break;
            // Upload and signup results are both plain lines with a single OK button; FIRE in run
            // then moves to nextState.
            case 8:
                for (i = 0; i < messages.length; i++) {
                    g.drawString(messages[i], width / 2, height / 2 - 50 + i * 20, Graphics.TOP | Graphics.HCENTER);
                }

                drawButton(width / 2, height - 22, "确定", true, g);
                break;
            case 9:
                for (i = 0; i < messages.length; i++) {
                    g.drawString(messages[i], width / 2, height / 2 - 50 + i * 20, Graphics.TOP | Graphics.HCENTER);
                }
                drawButton(width / 2, height - 22, "确定", true, g);
                break;
        }

        g.setColor(borderColor);
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawRect(1, 1, width - 3, height - 3);
    }

    /**
     * Draws a 34-by-20 button centred on x, with its text top-aligned at y. A focused button (mode
     * true) is filled with the border colour and outlined and lettered in white; an unfocused one
     * uses the button colour with an outline and text in the border colour. The outline starts one
     * pixel above the fill.
     */
    public final void drawButton(int x, int y, String text, boolean mode, Graphics g) {
        if (mode) {
            g.setColor(borderColor);
            g.fillRect(x - 17, y - 1, 34, 20);
            g.setColor(0xffffff);

            g.drawRect(x - 17, y - 2, 34, 20);
            g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            g.setColor(buttonColor);
            g.fillRect(x - 17, y - 1, 34, 20);
            g.setColor(borderColor);

            g.drawRect(x - 17, y - 2, 34, 20);
            g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Only records the game action; all key handling happens on the loop thread in run.
     */
    public final void keyPressed(int keyCode) {
        keyAction = getGameAction(keyCode);
    }

    /**
     * Releases are ignored; a press is handled on the next loop pass whether or not the key is
     * still down.
     */
    public final void keyReleased(int keyCode) {

    }

    /**
     * Body of the screen thread, one pass every 100 ms until a cancel button in state 0 clears
     * running. Each pass repaints synchronously, then handles the pending key or the pending
     * request for the current state. The network states block the pass until the request ends,
     * then switch to a result state.
     */
    public final void run() {
        int oldstate = 0;
        while (running) {
            tick++;
            // On any state change the next pass starts with the first control focused and the
            // first page, so a cursor value from one screen never carries into another screen with
            // fewer controls.
            if (oldstate != state) {
                cursor = 0;
                pageIndex = 0;
            }

            // serviceRepaints waits for paint to finish, so the screen shows the state as it was
            // before this pass acts on it; this is what makes the wait screens appear before a
            // blocking request.
            repaint();
            serviceRepaints();

            // Recorded after painting but before the switch, so a change made below is seen at the
            // top of the next pass.
            oldstate = state;

            switch (state) {
                case 0:
                    // Right moves focus forward with wrap-around. Left in upload mode adds 2
                    // modulo 3, which is one step back (0 goes to 2). With two buttons a step back
                    // and a step forward are the same, so chart mode adds 1 either way.
                    if (keyAction == RIGHT) {
                        if (uploadMode) {
                            cursor = (cursor + 1) % 3;
                        }
                        else {
                            cursor = (cursor + 1) % 2;
                        }
                    }

                    if (keyAction == LEFT) {
                        if (uploadMode) {
                            cursor = (cursor + 2) % 3;
                        }
                        else {
                            cursor = (cursor + 1) % 2;
                        }
                    }

                    // Paging stops at the last page index, the same bound paint uses for the
                    // arrows.
                    if (keyAction == UP && pageIndex > 0) {
                        pageIndex--;
                    }

                    if (keyAction == DOWN && pageIndex < (len - 1) / rowsPerPage) {
                        pageIndex++;
                    }

                    // In upload mode, cursor 0 opens the name/password screen, 1 fetches the chart
                    // and 2 leaves; in chart mode, 0 fetches the chart and 1 leaves. Leaving
                    // clears running, which ends this loop after the current pass, and gives the
                    // display back to prevDisplayable.
                    if (keyAction == FIRE) {
                        switch (cursor) {
                            case 0:
                                if (uploadMode) {
                                    state = 2;
                                }
                                else {
                                    state = 4;
                                }
                                break;
                            case 1:

                                if (uploadMode) {
                                    state = 4;
                                }
                                else {
                                    running = false;
                                    display.setCurrent(prevDisplayable);
                                }
                                break;
                            case 2:
                                if (uploadMode) {
                                    running = false;
                                    display.setCurrent(prevDisplayable);
                                }
                                break;
                        }
                    }
                    break;
                case 1:
                    if (keyAction == RIGHT) {
                        cursor = (cursor + 1) % 3;
                    }
                    if (keyAction == LEFT) {
                        cursor = (cursor + 2) % 3;
                    }


                    // Cursor 0 opens a Form holding just the name field; the loop keeps running
                    // behind it, and commandAction returns to this canvas.
                    if (keyAction == FIRE) {
                        switch (cursor) {
                            case 0:
                                nameField = new TextField("姓名:", userName, 8, TextField.ANY);
                                passwordField = new TextField("密码:", userPass, 8, TextField.NUMERIC);

                                form = new Form("输入姓名");
                                form.append(nameField);
                                form.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
                                form.addCommand(okCommand);
                                form.addCommand(cancelCommand);
                                display.setCurrent(form);
                                form.setCommandListener(this);
                                break;
                            case 1:
                                // Shifts the entries below the new rank down by one and drops the
                                // last. Example with insertIndex 3 and len 5: index 4 takes index
                                // 3, then 3 takes 2, and index 2 receives the new name and score.
                                for (int i = lName.length - 1; i >= insertIndex; i--) {
                                    lName[i] = lName[i - 1];
                                    lScore[i] = lScore[i - 1];
                                }

                                lName[insertIndex - 1] = userName;
                                lScore[insertIndex - 1] = "" + score;

                                // Rewrites every record in the layout the constructor created,
                                // including the length record at id 2 + len * 2 + 1 = 13;
                                // setRecord needs those ids to exist already, which the
                                // constructor's first-run branch creates.
                                try {
                                    RecordStore rs = RecordStore.openRecordStore("score_send", true);

                                    int i;

                                    byte[] buff = userName.getBytes();
                                    rs.setRecord(1, buff, 0, buff.length);

                                    buff = userPass.getBytes();
                                    rs.setRecord(2, buff, 0, buff.length);

                                    for (i = 0; i < lName.length; i++) {
                                        buff = lName[i].getBytes();
                                        int id = 3 + i * 2;
                                        rs.setRecord(id, buff, 0, buff.length);

                                        buff = lScore[i].getBytes();
                                        id = 4 + i * 2;
                                        rs.setRecord(id, buff, 0, buff.length);
                                    }

                                    byte[] buff1 = new byte[lName.length * 2 + 2];

                                    buff1[0] = (byte) userName.length();
                                    buff1[1] = (byte) userPass.length();

                                    for (i = 0; i < lName.length; i++) {
                                        buff1[i * 2 + 2] = (byte) lName[i].length();
                                        buff1[i * 2 + 2 + 1] = (byte) lScore[i].length();
                                    }

                                    rs.setRecord(2 + (lName.length * 2) + 1, buff1, 0, buff1.length);
                                    rs.closeRecordStore();
                                } catch (Exception e) {}

                                // Whether the player saves or cancels, the table screen comes
                                // next, still in upload mode.
                                state = 0;
                                break;
                            case 2:
                                state = 0;
                                break;
                        }
                    }
                    break;
                case 2:
                case 3:
                    // Five controls here, so left adds 4 modulo 5 to step back one.
                    if (keyAction == RIGHT) {
                        cursor = (cursor + 1) % 5;
                    }
                    if (keyAction == LEFT) {
                        cursor = (cursor + 4) % 5;
                    }

                    if (keyAction == FIRE) {
                        switch (cursor) {
                            case 0:
                                nameField = new TextField("姓名:", userName, 8, TextField.ANY);
                                passwordField = new TextField("密码:", userPass, 8, TextField.NUMERIC);

                                form = new Form("输入姓名");
                                form.append(nameField);
                                form.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
                                form.addCommand(okCommand);
                                form.addCommand(cancelCommand);
                                display.setCurrent(form);
                                form.setCommandListener(this);

                                break;
                            // Cursor 1 opens the password field alone; the name field is still
                            // rebuilt because validateInput checks both.
                            case 1:
                                nameField = new TextField("姓名:", userName, 8, TextField.ANY);
                                passwordField = new TextField("密码:", userPass, 8, TextField.NUMERIC);

                                form = new Form("输入姓名");
                                form.append(passwordField);
                                form.append("密码由数字组成，不超过8个字符。\n");
                                form.addCommand(okCommand);
                                form.addCommand(cancelCommand);
                                display.setCurrent(form);
                                form.setCommandListener(this);
                                break;
                            // Before uploading (cursor 2) or registering (cursor 3), the current
                            // name, password and length record are saved and the table records are
                            // left as they are; the request itself runs on the next pass, in state
                            // 5 or 6.
                            case 3:
                            case 2:
                                try {
                                    RecordStore rs = RecordStore.openRecordStore("score_send", true);

                                    int i;

                                    byte[] buff = userName.getBytes();
                                    rs.setRecord(1, buff, 0, buff.length);

                                    buff = userPass.getBytes();
                                    rs.setRecord(2, buff, 0, buff.length);

                                    byte[] buff1 = new byte[lName.length * 2 + 2];

                                    buff1[0] = (byte) userName.length();
                                    buff1[1] = (byte) userPass.length();

                                    for (i = 0; i < lName.length; i++) {
                                        buff1[i * 2 + 2] = (byte) lName[i].length();
                                        buff1[i * 2 + 2 + 1] = (byte) lScore[i].length();
                                    }

                                    rs.setRecord(2 + (lName.length * 2) + 1, buff1, 0, buff1.length);
                                    rs.closeRecordStore();
                                } catch (Exception ex) {}

                                if (cursor == 2) {
                                    state = 5;
                                }
                                else if (cursor == 3) {
                                    state = 6;
                                }
                                break;
                            case 4:
                                state = 0;
                                break;
                        }
                    }
                    break;

                // Fetches the chart within this pass, blocking the thread; whatever the outcome,
                // the pass ends in state 7, and FIRE there returns to the table.
                case 4:
                    String chartQuery = chartUrl + "gameId=" + gameId + "&top=" + topCount;
                    try {
                        connection = (HttpConnection) Connector.open(chartQuery);
                        inputStream = connection.openInputStream();

                        int responceSize = 1000;
                        byte responceDataBuffer[] = new byte[responceSize];

                        String responceData = null;
                        int actual, got;
                        // Reads into the 1000-byte buffer until it is full, the stream ends, or a
                        // read returns nothing; a longer response is cut at 1000 bytes.
                        actual = inputStream.read(responceDataBuffer, 0, responceSize);
                        while (actual > 0 && actual < responceSize && (got = inputStream.read(responceDataBuffer, actual, responceSize - actual)) > 0) {
                            actual += got;
                        }

                        // An empty response, or one starting with the character '0', is treated as
                        // a failure.
                        if (actual < 1 || responceDataBuffer[0] == '0') {
                            messages = new String[3];
                            messages[0] = "查询高分失败！";
                            messages[1] = "网络连接未成功";
                            messages[2] = "请检查手机设置";
                            scoresLoaded = false;
                        }
                        else {
                            byte[] buff = new byte[actual];
                            for (int i = 0; i < buff.length; i++) {
                                buff[i] = responceDataBuffer[i];
                            }
                            responceData = new String(buff);
                            String responce = responceData.substring(0, actual);
                            messages = new String[topCount * 4];
                            int i1 = responce.indexOf(' ');
                            // A response shorter than 3 characters means there are no entries: a
                            // single row (entryCount 0) is built from messages 0 to 2.
                            if (responce.length() < 3) {
                                entryCount = 0;
                                messages[0] = " ";
                                messages[1] = "目前还没有用户";
                                messages[2] = "上传积分！";
                            }
                            else {
                                // Space-separated triples: rank, name, score
                                int i = 0;
                                // Each pass stores the text before the next space, so a token is
                                // stored only when a space follows it. Example: '1 Bob 50 2 Ann 40
                                // ' stores six tokens; after '40' no space remains, the loop
                                // breaks with i at 5, and entryCount = 5 / 3 = 1, the index of the
                                // second and last row.
                                while (i1 <= responce.length() - 1) {
                                    messages[i] = responce.substring(0, i1);
                                    responce = responce.substring(i1 + 1);

                                    i1 = responce.indexOf(' ');
                                    if (i1 == -1) {
                                        break;
                                    }
                                    i++;
                                }
                                entryCount = (i / 3);
                            }
                            scoresLoaded = true;
                        }
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                    } catch (Exception ex) {
                        messages = new String[3];
                        messages[0] = "查询高分失败！";
                        messages[1] = "网络连接未成功";
                        messages[2] = "请检查手机设置";
                        scoresLoaded = false;
                        System.out.println(ex);
                    }
                    state = 7;
                    nextState = 0;
                    break;
                case 5:
                    // The query plainly concatenates the current gameId, userName, userPass and
                    // score.
                    String uploadQuery = uploadUrl + "gameId=" + gameId + "&userName=" + userName + "&userPass=" + userPass + "&userScore=" + score;
                    try {
                        connection = (HttpConnection) Connector.open(uploadQuery);
                        inputStream = connection.openInputStream();

                        int responceSize = 1000;
                        byte responceDataBuffer[] = new byte[responceSize];

                        int actual, got;
                        actual = inputStream.read(responceDataBuffer, 0, responceSize);
                        while (actual > 0 && actual < responceSize && (got = inputStream.read(responceDataBuffer, actual, responceSize - actual)) > 0) {
                            actual += got;
                        }

                        // Failure sends the user back to the name/password screen. Success
                        // switches to chart mode, so the table screen then offers download and
                        // cancel, and the server's reply is shown as the rank.
                        if (actual < 1 || responceDataBuffer[0] == '0') {
                            nextState = 2;
                            messages = new String[4];
                            messages[0] = "用户名未注册";
                            messages[1] = "或密码错误，";
                            messages[2] = "请重新输入，";
                            messages[3] = "然后再试！";
                        }
                        else {
                            String responce = (new String(responceDataBuffer, 0, actual)).substring(0, actual);

                            messages = new String[4];
                            messages[0] = "上传成功！";
                            messages[1] = userName + ":";
                            messages[2] = "您的成绩为: " + score;
                            messages[3] = "目前排名：" + responce;
                            nextState = 0;
                            uploadMode = false;
                        }

                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }

                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                    } catch (Exception ex) {
                        // A network error also returns to the name/password screen after its
                        // message.
                        messages = new String[3];
                        messages[0] = "上传失败！";
                        messages[1] = "网络连接未成功";
                        messages[2] = "请检查手机设置";
                        nextState = 2;
                        System.out.println(ex);
                    }
                    state = 8;
                    break;
				case 6:
                    // Only userName and userPass are sent; the base URL already ends in '?', so
                    // the query begins with '&'.
                    String signupQuery = signupUrl + "&userName=" + userName + "&userPass=" + userPass;
                    try {
                        connection = (HttpConnection) Connector.open(signupQuery);
                        inputStream = connection.openInputStream();

                        int responceSize = 1000;
                        byte responceDataBuffer[] = new byte[responceSize];

                        int actual;
                        // A single read is enough because only the first byte is inspected: '0',
                        // or no data, means the name was rejected.
                        actual = inputStream.read(responceDataBuffer, 0, responceSize);

                        if (actual < 1 || responceDataBuffer[0] == '0') {
                            messages = new String[4];
                            messages[0] = "您的用户名";
                            messages[1] = "已被使用，";
                            messages[2] = "请换个用户名，";
                            messages[3] = "然后再试！";
                        }
                        else {
                            messages = new String[4];
                            messages[0] = "您的用户名为：";
                            messages[1] = userName;
                            messages[2] = "您的密码为:";
							messages[3] = userPass;
                        }
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                    } catch (Exception ex) {
                        messages = new String[3];
                        messages[0] = "注册失败！";
                        messages[1] = "网络连接未成功";
                        messages[2] = "请检查手机设置";
                        System.out.println(ex);
                    }
                    // Every signup outcome returns to the name/password screen.
                    state = 9;
                    nextState = 2;
					break;
                // Chart result screen; up and down page through the rows while it is shown.
                case 7:
                    if (keyAction == FIRE) {
                        state = nextState;
                    }
                    if (keyAction == UP && pageIndex > 0) {
                        pageIndex--;
                    }

                    if (keyAction == DOWN && pageIndex < entryCount / rowsPerPage) {
                        pageIndex++;
                    }
                    break;

                case 8:
                    if (keyAction == FIRE) {
                        state = nextState;
                    }
                    break;
				case 9:
                    if (keyAction == FIRE) {
                        state = nextState;
                    }
                    break;
            }

            keyAction = 0;

            try {
                Thread.sleep(100);
            } catch (Exception e) {}
        }

        // Leaves running true after the loop ends; each start method sets it true again before
        // starting a new thread.
        running = true;
    }

    /**
     * Accepts only when both fields are non-empty and every name character is an ASCII letter or
     * digit. On failure it shows a two-second Alert, which returns to the form when it times out,
     * and returns false.
     */
    public final boolean validateInput() {
        String username = nameField.getString();

        if (username.length() == 0 || passwordField.getString().length() == 0) {
            Alert a = new Alert("错误！", "用户名只能由英文字母和数字组成，请正确输入您的用户名和密码，然后再试！", null, null);
            a.setTimeout(2 * 1000);
            display.setCurrent(a);

            return false;
        }

        char ch;
        for (int i = 0; i < username.length(); i++) {
            ch = username.charAt(i);

            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
                Alert a = new Alert("错误！", "用户名只能由英文字母和数字组成，请正确输入您的用户名和密码，然后再试！", null, null);
                a.setTimeout(2 * 1000);
                display.setCurrent(a);

                return false;
            }
        }

        return true;
    }

    /**
     * OK validates, copies both fields into userName and userPass and returns to the canvas;
     * cancel returns without copying. The values are only persisted later, by run, when the user
     * confirms a high score or uploads.
     */
    public final void commandAction(Command command, Displayable displayable) {

        if (command == okCommand) {

            if (!validateInput()) {
                return;
            }

            userName = nameField.getString();
            userPass = passwordField.getString();

            display.setCurrent(this);
            // The loop thread kept running while the form was shown, so it picks up the new name
            // on its next pass.
            form = null;
        }
        else if (command == cancelCommand) {

            display.setCurrent(this);
            form = null;
        }
    }

    /**
     * Four-row triangle with its tip at (arrowX, arrowY), widening to 5 pixels downward.
     */
    public final void drawUpArrow(int arrowX, int arrowY, Graphics g) {
        g.fillRect(arrowX, arrowY, 1, 1);
        g.fillRect(arrowX - 1, arrowY + 1, 3, 1);
        g.fillRect(arrowX - 1, arrowY + 2, 3, 1);
        g.fillRect(arrowX - 2, arrowY + 3, 5, 1);
    }

    /**
     * Mirror of drawUpArrow: the tip is at the bottom and the triangle widens upward.
     */
    public final void drawDownArrow(int arrowX, int arrowY, Graphics g) {
        g.fillRect(arrowX, arrowY, 1, 1);
        g.fillRect(arrowX - 1, arrowY - 1, 3, 1);
        g.fillRect(arrowX - 1, arrowY - 2, 3, 1);
        g.fillRect(arrowX - 2, arrowY - 3, 5, 1);
    }
}
