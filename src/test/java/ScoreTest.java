/*
 * Tests the score screen against a local ScoreServer. @Before picks a free port, starts the server
 * there and sets the score.server property to it before the game reads it, and @After stops both
 * game and server. ask sends plain HTTP GETs to seed or read the server's data, while scores,
 * waitScoreState and answerForm follow the ScoreCanvas, whose state field steps through the
 * download, naming, registration and upload flow. board keeps the last ScoreCanvas seen, because a
 * Form or Alert can replace it on the display while its fields are still needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ScoreTest {

    GameHarness game;
    HttpServer server;
    String address;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the socket is closed again so the server
        // can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = ScoreServer.start(port);
        address = "127.0.0.1:" + port;
        // GameHarness only sets this property when it is unset, so this address is kept.
        System.setProperty("score.server", address);
    }

    @After
    public void stop() throws Exception {
        GameHarness.stop(game);
        server.stop(0);
    }

    String ask(String request) throws Exception {
        InputStream in = new URL("http://" + address + "/" + request).openStream();
        byte[] body = new byte[1000];
        // One read of at most 1000 bytes; a read that returns -1 becomes length 0 through
        // Math.max, giving an empty string.
        int length = in.read(body);
        in.close();
        return new String(body, 0, Math.max(length, 0), "UTF-8");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The score screen, kept while a Form or Alert is shown over it. */
    Object board;

    Object scores() {
        // While another screen is shown, the previous board is returned, or null if no ScoreCanvas
        // has been seen yet.
        if (display().getCurrent().getClass().getName().equals("ScoreCanvas")) {
            board = display().getCurrent();
        }
        return board;
    }

    void waitScoreState(int wanted) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 s and reports the state last seen.
        while (game.intField(scores(), "state") != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("score screen in " + game.intField(scores(), "state") + ", not " + wanted);
            }
            Thread.sleep(50);
        }
    }

    String[] messages() throws Exception {
        return (String[]) GameHarness.get(scores(), "messages");
    }

    /** Fills the open Form's field and answers it with 确定 or 取消. */
    void answerForm(String field, String text, String command) throws Exception {
        Object canvas = scores();
        Displayable form = (Displayable) GameHarness.get(canvas, "form");
        ((TextField) GameHarness.get(canvas, field)).setString(text);
        // commandAction delivers the canvas's command as if it had been chosen, and the 300 ms
        // lets the screen react.
        display().commandAction((Command) GameHarness.get(canvas, command), form);
        Thread.sleep(300);
    }

    @Test
    public void rankingShowsLocalTableThenDownloadsTheChart() throws Exception {
        // The server answers "1" for a successful signup and score upload, which seeds amy's 700
        // for game 100.
        assertEquals("1", ask("signup.aspx?&userName=amy&userPass=11"));
        assertEquals("1", ask("recvGS.aspx?gameId=100&userName=amy&userPass=11&userScore=700"));
        game = GameHarness.startAtMenu(4);
        game.press(GameHarness.FIRE);
        Thread.sleep(300);
        assertEquals("ScoreCanvas", display().getCurrent().getClass().getName());
        // With empty in-memory record stores, the local table's first name is "empty".
        assertEquals("empty", ((String[]) GameHarness.get(scores(), "lName"))[0]);
        game.press(GameHarness.FIRE); // 下载
        waitScoreState(7);
        assertTrue(((Boolean) GameHarness.get(scores(), "scoresLoaded")).booleanValue());
        // After the download, messages start with rank, name and score of the chart's first row.
        assertEquals(Arrays.asList("1", "amy", "700"), Arrays.asList(messages()).subList(0, 3));
        game.press(GameHarness.FIRE); // 确定
        waitScoreState(0);
        // RIGHT moves to the next button, and FIRE on it leaves for MainCanvas in state 2.
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE); // 取消
        assertEquals("MainCanvas", display().getCurrent().getClass().getName());
        assertEquals(2, game.state());
    }

    @Test
    public void rankingWithTheServerDownSaysSo() throws Exception {
        server.stop(0);
        game = GameHarness.startAtMenu(4);
        game.press(GameHarness.FIRE);
        Thread.sleep(300);
        game.press(GameHarness.FIRE);
        waitScoreState(7);
        // With the server stopped, state 7 is still reached, but scoresLoaded stays false and the
        // first message reports the failure.
        assertFalse(((Boolean) GameHarness.get(scores(), "scoresLoaded")).booleanValue());
        assertEquals("查询高分失败！", messages()[0]);
    }

    @Test
    public void highScoreAfterDeathIsNamedRegisteredAndUploaded() throws Exception {
        game = PlayTest.startStage();
        // A score of 500 is set before death, so the score screen opens in state 1 to ask for a
        // name.
        GameHarness.set(game.canvas, "score", Integer.valueOf(500));
        GameHarness.set(game.hero(), "hp", Short.valueOf((short) 0));
        game.waitState(13, 3000);
        // 3.2 s is past the 3 s during which the death screen ignores FIRE.
        Thread.sleep(3200);
        game.press(GameHarness.FIRE);
        Thread.sleep(300);
        assertEquals("ScoreCanvas", display().getCurrent().getClass().getName());
        waitScoreState(1); // 高分！ asks for a name

        game.press(GameHarness.FIRE);
        answerForm("nameField", "bob 1", "okCommand");
        // The form is still read through board while the Alert covers the ScoreCanvas.
        assertTrue("a name with a space is refused", display().getCurrent() instanceof Alert);
        answerForm("nameField", "", "okCommand");
        assertTrue("an empty name is refused", display().getCurrent() instanceof Alert);
        answerForm("nameField", "bob1", "okCommand");
        assertEquals("bob1", GameHarness.get(scores(), "userName"));
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE); // 确定 keeps it in the local table
        waitScoreState(0);
        assertEquals("bob1", ((String[]) GameHarness.get(scores(), "lName"))[0]);
        assertEquals("500", ((String[]) GameHarness.get(scores(), "lScore"))[0]);

        game.press(GameHarness.FIRE); // 上传 asks for name and password
        // In state 2, two RIGHTs reach the upload button and three reach registration; state 8
        // shows upload replies and state 9 shows registration replies.
        waitScoreState(2);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE); // 上传 before registering
        waitScoreState(8);
        assertEquals("用户名未注册", messages()[0]);
        game.press(GameHarness.FIRE);
        waitScoreState(2);
        for (int i = 0; i < 3; i++) {
            game.press(GameHarness.RIGHT);
        }
        game.press(GameHarness.FIRE); // 注册
        waitScoreState(9);
        assertEquals("bob1", messages()[1]);
        game.press(GameHarness.FIRE);
        waitScoreState(2);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE); // 上传
        waitScoreState(8);
        assertEquals("上传成功！", messages()[0]);
        assertEquals("目前排名：1", messages()[3]);
        // The server's chart then lists rank, name and score for game 100, each followed by a
        // space.
        assertEquals("1 bob1 500 ", ask("chart.aspx?gameId=100&top=10"));
    }
}
