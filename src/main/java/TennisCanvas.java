/*
 * Runs the tennis game. The constructor loads saved settings and the dot patterns for the score
 * board, then starts a thread whose run loop turns key events into edge bits and updates the
 * screen chosen by state[0]: loading, menu, match, help/about or music. keyPressed and keyReleased
 * only write keyDown, which run samples once per tick. A match moves through phases in state[3],
 * with fixed-point ball physics in accel copied into the byte positions in player_position that
 * drawScreen reads. run repaints and then busy-waits on the display flag that drawScreen clears,
 * so updating and drawing take turns, and sound ids pass from queueSound to the loop through se[2]
 * and se[1].
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the whole game on its own thread. Each loop tick updates the state, repaints,
 * and waits for paint to finish before the next tick. Ball and serve motion use 8.8 fixed point
 * (value << 8).
 */
final class TennisCanvas extends BaseCanvas implements Runnable {

    /**
     * Stays false until the dialog's last page is confirmed. Nothing here sets it back, so later
     * matches skip the dialog, and the match tune at the menu start plays only once it is true.
     */
    private boolean dialog_done = false;
    /**
     * Set by a right-soft release on the menu. While it is set, drawScreen covers every screen
     * with the exit page, and the next soft-key release on the menu ends the MIDlet.
     */
    private boolean exit_page = false;
    private String left_label = "";//左软键文字
    private String right_label = "";//右软键文字
    /**
     * Gates music only: musicStart makes no player while it is false. It is static, set by the
     * music screen and not written to the record, so it starts true whenever the class is loaded.
     */
    public static boolean soundon = true;
    /**
     * Indexed by song_id: 0 after a lost match, 1 after a won match, 2 when a match starts from
     * the menu, and 3 on every shot and serve.
     */
    private static String[] song_filenames = {
        "0.mid", "1.mid", "2.mid", "3.mid"
    };
    /**
     * Static, so one Player exists at a time; stopMusic closes it and musicStart replaces it.
     */
    private static Player player;
    /**
     * Keeps the loss tune from restarting on later ticks; show_menu and the menu's match start
     * clear it.
     */
    private boolean lose_song_played = false;
    /**
     * Cleared by resetPoint and the menu's match start; the win branch of phase 3 sets it when it
     * starts the win tune.
     */
    private boolean win_song_played = false;
    /**
     * Set by a 5 press in a match and cleared by a second press or when a shot, serve or phase
     * ends. While it is set, a 5 release leaves bit 0x20 in keyDown, so charging goes on without
     * holding the key.
     */
    public boolean f_said_smash = false;//确认键蓄力中
    /**
     * Set by the first 0 press in a match. While it is set, a 0 release keeps bit 1, and run
     * treats the player as being in lob mode (shot_mode 2).
     */
    public boolean f_said_lob = false;//0键高吊中
    /**
     * Set by any 5 press in a match and cleared by a 5 press on a menu screen; keyReleased keeps
     * the 0x20 bit for a 5 release only while it is set.
     */
    public boolean smash = false;
    /**
     * Set by a 0 press in a match and cleared by a 0 press on the menu; keyReleased clears keyDown
     * for a 0 release while it is false.
     */
    public boolean lob = false;
    /**
     * -1 means no serve direction was chosen. Up, left and right presses during the toss (man[2] 7
     * or 8) set 0, 1 and 2, which become a direction key when the serve is struck.
     */
    private int lob_out = -1;//发球方向
    /**
     * One slot per entry of img, in the same order. drawSprite indexes by position, so both lists
     * must stay aligned at 67 entries.
     */
    private Image[] images = new Image[67];
    /**
     * Text that the menu and music screens show in place of the prize total while state[2] counts
     * down after a '*' toggle.
     */
    private String msg_sound;
    /**
     * [0] is the time of the last tick and [1] the current time. [2] is a tick counter, also used
     * as a cheap random source. [3] is the time of the last debounced toggle.
     */
    private long[] key = new long[4];
    /**
     * se[0] is the stage, which also equals the number of stages won. se[2] is the pending sound
     * id, where 127 means none.
     */
    private byte[] se = new byte[3];//[0]关卡，[1][2]音效
    /**
     * [0] is the screen: 0 loading, 1 menu, 2 match, 3 help/about, 4 music setting. [1] is 0 on
     * the first painted frame of a screen. [2] counts ticks left for the sound message and [3] is
     * the match phase. [4] is the phase countdown, [5] the blink counter, and [6] the ticks the
     * opponent waits before serving.
     */
    private byte[] state = new byte[7];
    /**
     * [0] is charge (0..15) and [1] is the type of the last shot. [2] is the player pose or serve
     * step, and [3] counts recovery ticks after a swing. [4] counts ticks since the opponent last
     * moved and [5] counts bounces since the last hit. [6] is the point result: 0 live, 1 out on
     * first bounce, 2 second bounce.
     */
    private byte[] man = new byte[7];
    /**
     * player_position holds byte coordinates, so every stored value must stay within -128..127.
     * [0] and [1] are player x and depth, [2] and [3] are opponent x and depth, and [4], [5], [6]
     * are ball x, height and depth. [7] is the walk step counter, [8] and [9] are the opponent's
     * sideways and depth speed, and [17] is the base index of the opponent sprite.
     */
    private byte[] player_position = new byte[25];
    /**
     * [0] and [1] are player and opponent points, [2] and [3] are player and opponent games. [4]
     * says who took the game: 0 none, 1 player, 2 opponent.
     */
    private byte[] data = new byte[5];
    /**
     * 317 bytes of dot patterns from header_p.dat for the score board.
     */
    private byte[] glyphs = new byte[317];
    /**
     * Counts drawScreen calls that are not blank frames. (cnt >> 2) % 3 bobs the idle racket and
     * bit 1 alternates the walking legs.
     */
    private int cnt;//画面计数
    /**
     * Written by the key event methods, and by run itself where it injects a serve direction or
     * clears input. run reads both the held value and, through keyNew, its edges.
     */
    private int keyDown;//按键值
    private int keyNew;//按键值，只有在按下第一次的时候才有值，其他时候为零
    private int keyOld;//上一帧的按键值
    /**
     * Shared counter: the image index while loading, which paint turns into the progress bar, the
     * step count left by countSteps that InitCurve divides by, and resetPoint's loop index.
     */
    private int count;
    /**
     * Kept in the record; show_menu adds the stage prize and caps it at 65535.
     */
    private int prize_total;
    /**
     * The flag byte read by loadRecords. The constructor splits bit 0 into bgm_flag and bit 1 into
     * se_on.
     */
    private int sound_flags;
    /**
     * Perspective-scaled x of player, opponent and ball, before paint adds 60 to center them.
     */
    private int[] screen_x = new int[3];
    /**
     * [0] is the cut-in sprite y during the smash scene. [1] and [2] are the x and depth the
     * opponent runs toward.
     */
    private int[] obj_pos = new int[3];
    /**
     * Fixed-point ball state, where one unit is 1/256 pixel: [0] x, [1] height (negative is up),
     * [2] depth, [3] x velocity, [4] vertical velocity and [5] depth velocity. A negative [5]
     * moves the ball toward the opponent. Gravity adds 96 to [4] on every tick.
     */
    private int[] accel = new int[6];//加速度
    /**
     * Keeps the run loop going; once it is false the loop ends and calls shutdown.
     */
    private boolean running;
    /**
     * While true, match updates stop but the soft keys still work. resetGame and restoreGame set
     * it during a match, the left soft key toggles it, and resetPoint clears it.
     */
    private boolean pause;
    /**
     * Handshake with paint: run sets it and repaints, then busy-waits until drawScreen, or the
     * out-of-memory path in paint, sets it false.
     */
    private boolean display;
    /**
     * While set, the menu draws a short text in place of its normal layout.
     */
    private boolean err_exit;
    /**
     * While set, drawScreen only fills the play area white and skips the screen switch.
     */
    private boolean f_blankfrm;
    /**
     * Stored as bit 0 of the flag byte; this class only loads it, saves it and gives it a default.
     */
    private boolean bgm_flag;
    /**
     * Sound effect switch, stored as bit 1. queueSound and the hand-off in run both do nothing
     * while it is false.
     */
    private boolean se_on;
    /**
     * Raised by queueSound while it writes se[2]; the hand-off in run waits while it is set.
     */
    private boolean queueing;
    /**
     * Raised by run while it moves se[2] to se[1]; queueSound waits while it is set.
     */
    private boolean handing_off;
    /**
     * Direction of the opponent's sideways pacing while it waits to serve; resetPoint seeds it
     * from bit 3 of the tick counter.
     */
    private boolean pacing_left;
    /**
     * Cleared at the start of each match frame; drawBall sets it, so the depth-ordered calls draw
     * the ball once.
     */
    private boolean ball_drawn;
    /**
     * Side the player faces. It picks racket offsets, backhand frames and whether a struck ball
     * starts to the left or right of the player.
     */
    private boolean facing_left;
    /**
     * Which half the point is played from. resetPoint flips it every point, and it mirrors the
     * serve positions, the walking limits during a serve and the serve aim.
     */
    private boolean left_court;
    /**
     * While set, the loading screen shows a no-data message instead of the progress bar.
     */
    private boolean no_data;
    /**
     * Set once charge has been added during this rally, so idle play falls into the hit test after
     * fire is let go. InitCurve and resetPoint clear it.
     */
    private boolean charged;
    /**
     * Filled by the static block, which runs when the class is initialized and so before any
     * instance field initializer copies from it into check and on_off.
     */
    public static String[] menu_texts;
    /**
     * The four main menu items. ml.count is the selected index: 0 starts a match, 1 opens help, 2
     * opens the music setting and 3 opens about.
     */
    private String[] check = {menu_texts[0], menu_texts[1], menu_texts[2], menu_texts[3]};
    /**
     * The two music options: sub_ml.count 0 turns music on and 1 turns it off.
     */
    private String[] on_off = {menu_texts[4], menu_texts[5]};
    /**
     * run reads and writes its count field as the menu selection, and drawScreen draws
     * lines[count].
     */
    private TextLines ml = new TextLines(null, check, 0);
    /**
     * Same use as ml for the music screen, stepping between two options.
     */
    private TextLines sub_ml = new TextLines(null, on_off, 0);
    private String[] help_lines = {"【帮助】",//help里面的内容
        "<游戏概述>",
        "玩家控制索尼克和",
        "塔尔斯、艾米、纳",
        "克鲁兹进行网球比",
        "赛。",
        "获胜后可以赢得奖",
        "金。",
        "",
        "方向键：移动",
        "确认键：发球/击球",
        "0键：高吊球",
        "",
        "<发球>",
        "按住确认键蓄力，",
        "放开后发球。",
        "在出球的瞬间按方",
        "向键可以改变击球",
        "的方向。",
        "",
        "<普通回球>",
        "按方向键在场地内",
        "移动位置。",
        "按住确认键可以蓄",
        "力，",
        "可以将离身边较近",
        "的来球自动击回。",
        "在击球的瞬间按方",
        "向键可以改变击球",
        "的方向。",
        "",
        "<扣杀/高吊>",
        "将对方的来球在靠",
        "近球网的位置击回",
        "会形成扣杀。",
        "使用最大力度的扣",
        "杀会触发“索尼克",
        "扣杀”事件。",
        "另外0键能打出高吊",
        "球。",
        "",
        "<通关条件>",
        "比赛采取三局两胜",
        "制的方式，获胜可",
        "以进入下一场比赛。",
        "三场比赛全部获胜",
        "则游戏通关。"};
    private String[] about = {
        "示例索尼克-网球",
        "Ver. 1.0.0",
        "(c) EXAMPLE",
        "",
        "发行商:",
        "示例发行",
        "科技有限公司",
        "",
        "开发商:",
        "株式会社示例",
        "",
        "客服电话:",
        "000-00000000",
        "",
        "客服邮箱:",
        "support@",
        "publisher.example",
        "",
        "更多精彩请访问:",
        "http://www",
        ".publisher.example",
        "",
        "非常感谢",
        "您的使用"
    };
    /**
     * Scroll offset of the help text in pixels, from 0 at the top down to -630; the menu sets it
     * back to 0 on every tick.
     */
    private int help = 0;
    /**
     * Scroll offset of the about text, from 0 down to -360; reset on every menu tick like help.
     */
    private int offset = 0;
    /**
     * Left soft-key label during a match. It changes when pause toggles, and the menu frame sets
     * it back each time it draws.
     */
    public String pause_title = "暂停";
    /**
     * Stored in the record after the prize total; only the default path in loadRecords gives it a
     * new value.
     */
    private long time_stamp;
    /**
     * When above 0, paint draws drawError's message instead of the game; it starts at 0.
     */
    private int exit_code;
    /**
     * Drawn by drawError for exit codes other than 1 and 5 when it is not null.
     */
    private String messages;
    /**
     * Holds the Graphics of the frame being drawn; it is valid only while drawScreen runs, and
     * every small draw helper goes through it.
     */
    private Graphics gc;
    /**
     * Centers a 120x120 play area. For example, a 176x208 screen gives offsets 28 and 44.
     */
    private int ofs_x = (getWidth() - 120) / 2;
    /**
     * Field initializers run after BaseCanvas has set full-screen mode, so these offsets use the
     * full-screen size; they are computed once.
     */
    private int ofs_y = (getHeight() - 120) / 2;
    /**
     * Set on the Graphics for each drawn frame and used by drawText for its baseline offset;
     * right-aligned soft-key labels are measured with a proportional font instead.
     */
    private Font fnt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Resource names loaded in order into images. A name's position is the sprite number
     * drawScreen uses: for example 52 is the court background and 53 the net.
     */
    private String[] img;
    /**
     * When set, paint shows only a short heap message; the constructor sets it false.
     */
    boolean outOfMemory;
    /**
     * Index into song_filenames for the next musicStart; each caller sets it just before starting.
     */
    private int song_id;

    static {
        menu_texts = new String[]{"开始游戏", "帮助", "音乐", "关于", "开", "关"};
    }

    /**
     * By the time this body runs, field initializers have filled the menu tables and play-area
     * offsets. It loads the record, reads the glyph data, primes the loop timer and the sound
     * slot, and starts the game thread last so run sees a fully set-up object.
     */
    public TennisCanvas(tennis midlet) {
        super(midlet);
        img = new String[]{
            "p_stop_a.png",
            "p_stop_b.png",
            "p_stop_c.png",
            "p_stop_d.png",
            "p_stop_e.png",
            "p_stop_f.png",
            "p_right_a.png",
            "p_right_b.png",
            "p_right_c.png",
            "p_right_d.png",
            "p_right_e.png",
            "p_right_f.png",
            "p_left_a.png",
            "p_left_b.png",
            "p_left_c.png",
            "p_left_d.png",
            "p_left_e.png",
            "p_left_f.png",
            "p_rspin_a.png",
            "p_rspin_b.png",
            "p_rspin_c.png",
            "p_rspin_d.png",
            "p_lspin_a.png",
            "p_lspin_b.png",
            "p_lspin_c.png",
            "p_lspin_d.png",
            "t_b.png",
            "t_m.png",
            "t_s.png",
            "a_b.png",
            "a_m.png",
            "a_s.png",
            "k_b.png",
            "k_m.png",
            "k_s.png",
            "rake_b.png",
            "rake_b1.png",
            "rake_b2.png",
            "rake_m.png",
            "rake_m1.png",
            "rake_m2.png",
            "rake_s.png",
            "rake_s1.png",
            "rake_s2.png",
            "smash_s.png",
            "face_s.png",
            "face_t.png",
            "face_a.png",
            "face_k.png",
            "on.png",
            "off.png",
            "vs.png",
            "court5.png",
            "net.png",
            "bar.png",
            "sonictennis.png",
            "arrow_l.png",
            "arrow_r.png",
            "game1.png",
            "game2.png",
            "game3.png",
            "win.png",
            "lose.png",
            "game.png",
            "clear.png",
            "out.png",
            "deuce.png"
        };
        outOfMemory = false;
        song_id = 0;
        try {
            // When the store does not exist, loadRecords writes defaults with sound_flags 3, so
            // both switches below come on.
            loadRecords();
            //从rms读取声音设置
            if ((sound_flags & 1) == 0) {
                bgm_flag = false;
            } else {
                bgm_flag = true;
            }
            if ((sound_flags & 2) == 0) {
                se_on = false;
            } else {
                se_on = true;
            }
        }
        catch (Exception exception) {
        }
        try {
            InputStream inputstream = getClass().getResourceAsStream("/header_p.dat");
            // read() returns -1 at end of stream, so a short file fills the rest of glyphs with -1
            // instead of throwing. If the resource cannot be opened, glyphs stays zero.
            for (int i = 0; i < 317; i++) {
                glyphs[i] = (byte) inputstream.read();
            }
            inputstream.close();
        }
        catch (Exception e) {
        }

        // Must be true before the thread starts, or run would skip its loop and end the MIDlet at
        // once.
        running = true;
        // 127 marks that no sound is pending.
        se[2] = 127;
        // Starting the tick clock now makes the first tick wait about 100 ms.
        key[0] = System.currentTimeMillis();
        exit_code = 0;
        // Sets light 0 to level 100 before the game thread starts.
        DeviceControl.setLights(0, 100);
        (new Thread(this)).start();
    }

    /**
     * One-millisecond pause for the busy-wait loops between the game loop and paint.
     */
    private static void sleep() {
        try {
            Thread.sleep(1L);
        } catch (Exception e) {
        }
    }

    /**
     * Saves settings and prize total, and forces the pause overlay if a match is running. Input is
     * cleared so a key held at this moment does nothing later.
     */
    public final void resetGame() {
        saveRecords();
        // 0 makes paint redo the first-frame step of the current screen.
        state[1] = 0;
        if (state[0] == 2) {
            pause = true;
        }
        keyNew = 0;
        keyOld = 0;
        keyDown = 0;
        display = true;
        // Unlike restoreGame, this stops the music and leaves the repaint to the loop.
        stopMusic();
    }

    /**
     * Reloads the stored settings and prize total, then repaints. Music is left untouched.
     */
    public final void restoreGame() {
        // Refreshes sound_flags and prize_total from the record; only the constructor turns
        // sound_flags into bgm_flag and se_on.
        loadRecords();
        state[1] = 0;
        if (state[0] == 2) {
            pause = true;
        }
        keyNew = 0;
        keyOld = 0;
        keyDown = 0;
        display = true;
        repaint();
    }

    /**
     * Game loop on its own thread. Each pass waits for the next 100 ms slot, derives keyNew, runs
     * the handler for the screen in state[0], passes on a pending sound, then repaints and blocks
     * until drawScreen clears display. A handler that changes state[0] sets state[1] to 0 so
     * drawScreen runs that screen's first-frame step. Leaving the loop ends the MIDlet.
     */
    public final void run() {
        System.gc();
        while (running) {
            //控制FPS
            key[1] = System.currentTimeMillis();
            // This busy-waits until more than 99 ms have passed, capping the loop at about ten
            // ticks a second. show_menu, resetPoint and pause move key[0] 400 ms into the future,
            // which stalls the next tick for about half a second.
            if (key[1] - key[0] <= 99L) {
                continue;
            }
            // The slot is timed from the start of the tick, so update and drawing time count
            // toward the 100 ms.
            key[0] = key[1];
            // Edge detection: a bit appears in keyNew only on the tick where it first shows up in
            // keyDown. keyDown keeps the last key event until another replaces it. So a soft-key
            // release stays in keyDown but shows in keyNew just once.
            keyNew = ~keyOld & keyDown;
            keyOld = keyDown;
            //根据状态进入不同的处理
            switch (state[0]) {
                //载入图片，失败则重试
                case 0:
                    // Loads every image in order, repainting between loads so the progress bar
                    // advances. Any Throwable, including OutOfMemoryError, restarts the list from
                    // image 0. The loop never gives up.
                    while (true) {
                        System.gc();
                        try {
                            // Serve direction, toggles and count are reset on every attempt, so
                            // the progress bar starts again from zero.
                            f_said_smash = false;
                            f_said_lob = false;
                            lob_out = -1;
                            count = 0;
                            while (count < img.length) {
                                System.out.println("load img1: " + count);
                                // repaint asks paint to show the bar for count images done; this
                                // loop does not wait for that frame.
                                repaint();
                                System.out.println("load img2: " + count);
                                // Each name from img gets a leading '/', so it is looked up from
                                // the root of the resources.
                                images[count] = Image.createImage("/" + img[count]);
                                System.out.println("load img3: " + count);
                                System.out.println("-----------");
                                count++;
                            }
                        }
                        catch (Throwable throwable) {
                            System.out.println(throwable);
                            // continue goes back to the top of the outer loop, which sets count to
                            // 0 and reloads every image from the first.
                            continue;
                        }
                        // show_menu switches to screen 1 and holds back the next tick by 400 ms.
                        show_menu();
                        break;
                    }
                    break;
                case 1:
                    // The exit page is tested before the code below can open it, so the release
                    // that opens it cannot also close it on the same tick.
                    if (exit_page) {
                        // Left soft on the exit page asks the platform to open a link and then
                        // ends the MIDlet; a failing request is ignored and the MIDlet still ends.
                        if ((keyNew & 0x20000) != 0) {
                            try {
                                this.midlet.platformRequest("http://wap.portal.example/");
                            } catch (Throwable throwable1) {
                            }
                            this.shutdown();
                        }
                        // Right soft on the exit page ends the MIDlet without the request.
                        if ((keyNew & 0x40000) != 0) {
                            this.shutdown();
                        }
                    }
                    // Both scroll offsets reset on every menu tick, so help and about always open
                    // at the top.
                    help = 0;
                    offset = 0;
                    // Right soft saves before opening the exit page, so the prize total and
                    // switches are stored before the next soft key can end the MIDlet.
                    if ((keyNew & 0x40000) != 0) {
                        saveRecords();
                        exit_page = true;
                        left_label = "进入";
                        right_label = "退出";
                    }
                    // Records the time of this left-soft release in key[3]; no menu action follows
                    // from it here.
                    if ((keyNew & 0x20000) != 0 && System.currentTimeMillis() - key[3] > 300L) {
                        key[3] = System.currentTimeMillis();
                    }
                    //↑↓选择菜单项
                    if ((keyNew & 0x2000) != 0 || (keyNew & 0x10) != 0) {
                        // +3 mod 4 steps back one item with wrap: 0 goes to 3.
                        ml.count = (ml.count + 3) % 4;
                        // Sleeping 150 ms after a move also holds back the next tick of the game
                        // thread.
                        try {
                            Thread.sleep(150L);
                        } catch (Throwable e) {}
                    }
                    // Right (0x4000) or 6 (0x40) selects the next item with wrap: 3 goes to 0.
                    // Left (0x2000) or 4 (0x10) above selects the previous one.
                    if ((keyNew & 0x4000) != 0 || (keyNew & 0x40) != 0) {
                        ml.count = (ml.count + 1) % 4;
                        try {
                            Thread.sleep(150L);
                        } catch (Throwable e) {}
                    }
                    if (ml.count == 0) {
                        // Item 0 starts a match. Stage fields are reset, and state[3] = 8 shows
                        // the versus screen for 11 ticks before the first point.
                        if ((keyNew & 0x10000) != 0 || (keyNew & 0x20) != 0) {
                            // Confirm is the -5 release (0x10000) or 5 (0x20). The match tune
                            // starts here only once the dialog has been passed before; until then
                            // the first shot starts the music.
                            stopMusic();
                            song_id = 2;
                            if (dialog_done) {
                                musicStart();
                            }
                            win_song_played = false;
                            lose_song_played = false;
                            // Games reset here. start() clears points and sets the opponent speeds
                            // from se[0], which show_menu has set to 0.
                            data[3] = 0;
                            data[2] = 0;
                            state[3] = 8;
                            state[4] = 10;
                            start();
                            // state[1] 0 gives the match screen its first-frame step; the dialog
                            // shows first while dialog_done is false.
                            state[0] = 2;
                            state[1] = 0;
                            // queueSound only stores the id; the hand-off at the end of an even
                            // tick moves it on.
                            queueSound(5);
                        }
                    }
                    // Items 1 and 3 both open screen 3; paint picks help or about text from
                    // ml.count.
                    if (ml.count == 1) {
                        if ((keyNew & 0x10000) != 0 || (keyNew & 0x20) != 0) {
                            state[0] = 3;
                            state[1] = 0;
                        }
                    }
                    if (ml.count == 2) {
                        if ((keyNew & 0x10000) != 0 || (keyNew & 0x20) != 0) {
                            state[0] = 4;
                            state[1] = 0;
                            try {
                                Thread.sleep(200L);
                            } catch (Throwable e) {}
                        }
                    }
                    if (ml.count == 3) {
                        if ((keyNew & 0x10000) != 0 || (keyNew & 0x20) != 0) {
                            state[0] = 3;
                            state[1] = 0;
                        }
                    }

                    // A '*' release toggles sound effects and saves the choice at once. For the
                    // next 6 ticks the message replaces the prize total.
                    if (state[2] == 0) {
                        if ((keyNew & 0x400) != 0) {
                            if (se_on) {
                                msg_sound = "  SE OFF";
                                se_on = false;
                            } else {
                                msg_sound = "  SE ON";
                                se_on = true;
                            }
                            // 6 ticks of about 100 ms keep the message up for roughly 0.6 s; '*'
                            // is ignored on the menu until the count is back at 0.
                            state[2] = 6;
                            // Saved at once, with the new se_on as bit 1 of the flag byte.
                            saveRecords();
                        } else if ((keyNew & 0x20000) != 0) {
                        }
                    } else {
                        // Counts the sound message down by one each tick while it is showing.
                        state[2]--;
                    }
                    break;

                case 2:
                    // Until the dialog is confirmed, no match update runs; keys only page through
                    // the dialog.
                    if (!dialog_done) {
                        int sel_se = 0;
                        // Before live play, fire or 5, left soft and right soft go to Dialog as
                        // bits 0x10, 0x20 and 0x40.
                        if ((keyNew & 0x10020) != 0) {
                            // 0x10020 covers both the -5 release and 5, each passed on as Dialog's
                            // fire bit.
                            sel_se = 16;
                        }
                        if ((keyNew & 0x20000) != 0) {
                            sel_se |= 0x20;
                        }
                        if ((keyNew & 0x40000) != 0) {
                            sel_se |= 0x40;
                        }
                        // Dialog keeps its page in static fields, so leaving to the menu and
                        // coming back resumes on the same page.
                        Dialog.selected = Dialog.choose(sel_se);
                        // Result 0 only relabels the soft keys by dialog mode, 1 returns to the
                        // menu, and 2 switches to live play.
                        if (Dialog.selected == 0) {//确定
                            // Labels follow the page now shown; only page 1 offers a right-soft
                            // back label.
                            switch (Dialog.mode) {
                                case 1:
                                    left_label = "确定";
                                    right_label = "返回";
                                    break;
                                case 2:
                                    left_label = "确定";
                                    right_label = "";
                                    break;
                                case 3:
                                    left_label = "确定";
                                    right_label = "";
                                    break;
                                case 4:
                                    left_label = "确定";
                                    right_label = "";
                                    break;
                            }
                        } else if (Dialog.selected == 1) {//返回
                            // Back to the menu from page 1. The match set up at the menu start is
                            // left as it is and rebuilt by the next start.
                            show_menu();
                        } else if (Dialog.selected == 2) {
                            // Live play runs from the next tick, starting with the versus phase 8
                            // set up at the menu start.
                            dialog_done = true;
                        }
                    } else {
                        // Debounced through key[3]: a 0x800 edge within 300 ms of the last toggle
                        // is ignored.
                        if ((keyNew & 0x800) != 0 && System.currentTimeMillis() - key[3] > 300L) {
                            key[3] = System.currentTimeMillis();
                            soundon = !soundon;
                        }
                        // In a match the toggle does not wait for state[2]; every '*' release
                        // flips se_on and saves it.
                        if ((keyNew & 0x400) != 0) {
                            if (se_on) {
                                msg_sound = "  SE OFF";
                                se_on = false;
                            } else {
                                msg_sound = "  SE ON";
                                se_on = true;
                            }
                            state[2] = 6;
                            saveRecords();
                        }

                        // Soft keys are read from keyDown rather than keyNew. All three key fields
                        // are zeroed after handling so the release acts exactly once.
                        if ((keyDown & 0x40000) != 0) {
                            // Right soft leaves the match for the menu, which pays the prize for
                            // any stages already won.
                            show_menu();
                            keyOld = keyNew = keyDown = 0;
                            f_said_smash = false;
                            f_said_lob = false;
                        } else if ((keyDown & 0x20000) != 0) {
                            keyOld = keyNew = keyDown = 0;
                            // Left soft toggles pause; the label changes with each toggle, and the
                            // sound is queued only when pausing.
                            if (pause) {
                                pause_title = "暂停";
                                pause = false;
                            } else {
                                pause_title = "继续";
                                pause = true;
                                queueSound(0);
                            }
                            key[0] = System.currentTimeMillis() + 400L;
                        } else if (!pause) {
                            // Match phases: 0 live play, 1 smash cut-in, 2 all stages cleared, 3
                            // match result, 5 out call, 8 versus screen and 9 point scored.
                            switch (state[3]) {
                                case 0:
                                    //man[2]发球状态
                                    if (man[2] >= 6) {
                                        // man[2] values 6 to 10 are serve steps: 6 player waiting
                                        // to toss, 7 toss rising with charge, 8 toss falling, 9
                                        // strike and 10 opponent waiting to serve.
                                        switch (man[2]) {
                                            case 6:
                                                // A fire release or the 5 toggle starts the toss.
                                                // Until then the player can walk sideways, limited
                                                // to 4..23 or -23..-4 depending on the side.
                                                if ((keyDown & 0x10020) == 0 && !f_said_smash) {
                                                    // A lob toggle left over from the last point is
                                                    // dropped before the serve.
                                                    if (f_said_lob) {
                                                        f_said_lob = false;
                                                    }
                                                    // Left or 4 walks 2 px; only a move that was not
                                                    // clamped advances the walk counter that animates
                                                    // the legs.
                                                    if ((keyDown & 0x2010) != 0) {
                                                        player_position[0] -= 2;
                                                        if (!left_court) {
                                                            if (player_position[0] < 4) {
                                                                player_position[0] = 4;
                                                            } else {
                                                                player_position[7]++;
                                                            }
                                                        } else if (player_position[0] < -23) {
                                                            player_position[0] = -23;
                                                        } else {
                                                            player_position[7]++;
                                                        }
                                                    }
                                                    if ((keyDown & 0x4040) != 0) {
                                                        player_position[0] += 2;
                                                        if (!left_court) {
                                                            if (player_position[0] > 23) {
                                                                player_position[0] = 23;
                                                            } else {
                                                                player_position[7]++;
                                                            }
                                                        } else if (player_position[0] > -4) {
                                                            player_position[0] = -4;
                                                        } else {
                                                            player_position[7]++;
                                                        }
                                                    }
                                                    // `-` binds tighter than `<<`, so this is (x - 5) <<
                                                    // 8: the ball sits 5 px left of the player.
                                                    accel[0] = player_position[0] - 5 << 8;
                                                    // The ball reached the ground: it bounces back up at
                                                    // -768 and bounce sound 3 is queued.
                                                    if (accel[1] > 0) {
                                                        accel[4] = -768;
                                                        queueSound(3);
                                                    } else {
                                                        // Gravity of 96 per tick while the held ball is in
                                                        // the air before the toss.
                                                        accel[4] += 96;
                                                    }
                                                } else {
                                                    // The toss lifts the ball 12 px (-3072 >> 8) with
                                                    // upward speed -1024.
                                                    accel[1] = -3072;
                                                    accel[4] = -1024;
                                                    man[2] = 7;
                                                }
                                                break;
                                            //跳起
                                            case 7:
                                                // While fire is held the toss stays up and charge
                                                // climbs one per tick; at 15 it starts to fall.
                                                if (man[0] == 15) {
                                                    // Full charge ends the rise, and step 8 then drains
                                                    // charge while the toss falls.
                                                    man[2] = 8;
                                                } else if ((keyDown & 0x10020) == 0) {
                                                    if (!f_said_smash) {
                                                        // Letting go with no 5 toggle strikes at once from
                                                        // the rising toss, with the charge built so far.
                                                        man[1] = 9;
                                                        man[2] = 0;
                                                        man[3] = 5;
                                                        // Vertical speed 0 holds the ball still for the one
                                                        // tick before step 9 strikes.
                                                        accel[4] = 0;
                                                        // lob_out is turned back into a direction key, so
                                                        // case 9 reads it through the same keyDown tests as
                                                        // live aiming.
                                                        if (lob_out == 0) {
                                                            keyDown = 4;
                                                        } else if (lob_out == 1) {
                                                            keyDown = 16;
                                                        } else if (lob_out == 2) {
                                                            keyDown = 64;
                                                        }
                                                        man[2] = 9;
                                                    } else {
                                                        // With the 5 toggle on, letting go of the key does
                                                        // not count, so the toss keeps rising.
                                                        accel[4] += 96;
                                                        if (accel[4] > 0) {
                                                            accel[4] = 0;
                                                        }
                                                        man[0]++;
                                                    }
                                                } else {
                                                    // Example: the toss starts at -1024 and slows by 96
                                                    // per tick, reaching -64 after 10 ticks and then
                                                    // being clamped at 0 instead of turning down.
                                                    accel[4] += 96;
                                                    if (accel[4] > 0) {
                                                        accel[4] = 0;
                                                    }
                                                    man[0]++;
                                                }
                                                break;
                                            case 8:
                                                // The falling toss loses one charge per tick. At 0
                                                // the serve strikes by itself, so holding too long
                                                // weakens it.
                                                if (man[0] == 0) {
                                                    if (lob_out == 0) {
                                                        keyDown = 4;
                                                    } else if (lob_out == 1) {
                                                        keyDown = 16;
                                                    } else if (lob_out == 2) {
                                                        keyDown = 64;
                                                    }
                                                    man[2] = 9;
                                                } else if ((keyDown & 0x10020) == 0) {
                                                    if (!f_said_smash) {
                                                        if (lob_out == 0) {
                                                            keyDown = 4;
                                                        } else if (lob_out == 1) {
                                                            keyDown = 16;
                                                        } else if (lob_out == 2) {
                                                            keyDown = 64;
                                                        }
                                                        man[2] = 9;
                                                    } else {
                                                        // The falling toss speeds up by only 40 per tick,
                                                        // gentler than the normal 96.
                                                        accel[4] += 40;
                                                        man[0]--;
                                                    }
                                                } else {
                                                    accel[4] += 40;
                                                    man[0]--;
                                                }
                                                break;
                                            case 9:
                                                //发球
                                                accel[5] = -864;
                                                // Serve depth speed starts at -864. Up (0x1004) adds
                                                // up to -104 and down (0x8100) takes back up to 64,
                                                // scaled by (charge + 1)/16, so up at charge 15
                                                // gives -968.
                                                if ((keyDown & 0x1004) != 0) {
                                                    accel[5] -= 104 * (man[0] + 1) / 16;
                                                } else if ((keyDown & 0x8100) != 0) {
                                                    accel[5] += 64 * (man[0] + 1) / 16;
                                                }
                                                // Launch speed goes from -512 at no charge to -256
                                                // at charge 15 (15*256/15 = 256).
                                                accel[4] = -512 + man[0] * 256 / 15;
                                                // Aims across at the diagonal. With left_court false
                                                // and x 20: -416 - (-1280/22) = -416 + 58 = -358 per
                                                // tick, because Java division truncates toward zero.
                                                if (!left_court) {
                                                    accel[3] = -416 - (player_position[0] - 25) * 256 / 22;
                                                } else {
                                                    accel[3] = 592 - (player_position[0] + 25) * 256 / 22;
                                                }
                                                // Left or right bends the serve sideways by
                                                // 128*(charge + 1)/16 per tick: 8 at charge 0 and
                                                // 128 at charge 15.
                                                if ((keyDown & 0x2010) != 0) {
                                                    accel[3] -= 128 * (man[0] + 1) / 16;
                                                } else if ((keyDown & 0x4040) != 0) {
                                                    accel[3] += 128 * (man[0] + 1) / 16;
                                                }
                                                // 9 marks the last shot as a serve; CalcShot and the
                                                // stage-2 AI read it.
                                                man[1] = 9;
                                                man[2] = 0;
                                                man[3] = 5;
                                                // CalcShot must come after every velocity is set,
                                                // since it predicts where the opponent runs.
                                                CalcShot();
                                                // keyDown holds the injected direction; clearing it
                                                // keeps that key from moving the player next tick.
                                                keyDown = 0;
                                                // The chosen direction is used up by this serve.
                                                lob_out = -1;
                                                f_said_smash = false;
                                                f_said_lob = false;
                                                break;
                                            case 10:
                                                //对手等待发球，自动摆动
                                                if (--state[6] == 0) {
                                                    // When the wait set by resetPoint runs out the
                                                    // opponent serves; until then it paces from side to
                                                    // side.
                                                    stopMusic();
                                                    song_id = 3;
                                                    musicStart();
                                                    queueSound(2);
                                                    // Opponent serve: depth speed +864 toward the
                                                    // player, aimed diagonally from the opponent's x.
                                                    accel[5] = 864;
                                                    accel[4] = -512;
                                                    if (left_court) {
                                                        accel[3] = -416 - (player_position[2] - 25) * 256 / 22;
                                                    } else {
                                                        accel[3] = 592 - (player_position[2] + 25) * 256 / 22;
                                                    }
                                                    man[2] = 0;
                                                } else if (!pacing_left) {
                                                    if (!left_court) {
                                                        player_position[2] += 2;
                                                        if (player_position[2] >= -4) {
                                                            pacing_left = true;
                                                        }
                                                    } else {
                                                        player_position[2] += 2;
                                                        if (player_position[2] >= 23) {
                                                            pacing_left = true;
                                                        }
                                                    }
                                                } else if (!left_court) {
                                                    player_position[2] -= 2;
                                                    if (player_position[2] <= -23) {
                                                        pacing_left = false;
                                                    }
                                                } else {
                                                    player_position[2] -= 2;
                                                    if (player_position[2] <= 4) {
                                                        pacing_left = false;
                                                    }
                                                }
                                                // The ball follows the pacing opponent at x + 3.
                                                accel[0] = player_position[2] + 3 << 8;
                                                break;
                                        }
                                        // During serve steps only the height integrates; x is set
                                        // directly.
                                        accel[1] += accel[4];
                                        // Only x and height are copied during serve steps; depth
                                        // stays where resetPoint placed it.
                                        player_position[4] = (byte) (accel[0] >> 8);
                                        player_position[5] = (byte) (accel[1] >> 8);
                                    } else {
                                        // Live ball: each velocity adds to its position on every
                                        // tick.
                                        accel[0] += accel[3];
                                        accel[1] += accel[4];
                                        accel[2] += accel[5];
                                        // On ground contact height is clamped to 0 and the ball
                                        // bounces at a fixed -736, whatever its incoming speed.
                                        if (accel[1] > 0) {
                                            accel[1] = 0;
                                            accel[4] = -736;
                                            //球反弹
                                            if (man[6] == 0) {
                                                // man[5] counts bounces since the last hit. A first
                                                // bounce beyond x ±27 or outside depth -5..84 is
                                                // called out, and phase 5 then freezes play for 4
                                                // ticks before the ball flies on until it passes an
                                                // end line.
                                                if (++man[5] == 1) {
                                                    if (player_position[4] > 27 || player_position[4] < -27 || player_position[6] > 84 || player_position[6] < -5) {
                                                        state[3] = 5;
                                                        state[4] = 3;
                                                        man[6] = 1;
                                                    }
                                                } else {
                                                    // Any later bounce before a return marks the point
                                                    // against the side that failed to return.
                                                    man[6] = 2;
                                                }
                                            }
                                            // The bounce sound is queued even after the point is
                                            // decided.
                                            queueSound(3);
                                        } else {
                                            accel[4] += 96;
                                        }

                                        //球出界，计分
                                        if (player_position[6] > 95 || player_position[6] < -15) {
                                            // At advantage (4 to 3), a point for the trailing side
                                            // brings the score back to 3-3 instead of adding one.
                                            if (data[0] == 4 && data[1] == 3 && (player_position[6] > 0 && man[6] != 1 || player_position[6] < 0 && man[6] == 1)) {
                                                data[0]--;
                                            } else if (data[1] == 4 && data[0] == 3 && (player_position[6] < 0 && man[6] != 1 || player_position[6] > 0 && man[6] == 1)) {
                                                data[1]--;
                                            } else if (player_position[6] < 0 && man[6] != 1 || player_position[6] > 0 && man[6] == 1) {
                                                // A ball past the opponent's end (depth below 0)
                                                // scores for the player unless it was called out on
                                                // its first bounce; a ball past the player's end
                                                // that was called out also scores for the player.
                                                data[0]++;
                                            } else {
                                                // Every other crossing gives the point to the
                                                // opponent.
                                                data[1]++;
                                            }
                                            // A game is won at 5 (advantage converted) or at 4
                                            // while the other side has under 3. 3-3 is drawn as
                                            // deuce.
                                            if (data[0] == 5) {
                                                data[4] = 1;
                                            } else if (data[1] == 5) {
                                                data[4] = 2;
                                            } else if (data[0] == 4 && data[1] < 3) {
                                                data[4] = 1;
                                            } else if (data[1] == 4 && data[0] < 3) {
                                                data[4] = 2;
                                            }
                                            // Score phase 9 lasts 11 ticks before the next point
                                            // or game.
                                            queueSound(4);
                                            state[3] = 9;
                                            state[4] = 10;
                                        }
                                        // Whole-pixel copies used by the hit tests, the scoring
                                        // checks and drawing.
                                        player_position[4] = (byte) (accel[0] >> 8);
                                        player_position[5] = (byte) (accel[1] >> 8);
                                        player_position[6] = (byte) (accel[2] >> 8);

                                        // 0 means the player is free; otherwise man[3] counts down
                                        // recovery ticks after a swing.
                                        if (man[3] == 0) { //非击球姿势
                                            man[2] = 0;
                                            int shot_mode;
                                            // shot_mode is 0 for free movement, 1 for charging
                                            // with fire or 5 (auto-hit), and 2 for the 0-key lob.
                                            if ((keyDown & 1) == 0 && !f_said_lob) {
                                                // Fire or 5 (0x10020), or either toggle, means
                                                // charging; with none of these the player walks.
                                                if ((keyDown & 0x10020) == 0 && !f_said_smash && !f_said_lob) {
                                                    shot_mode = 0;//移动
                                                    // Diagonal digits 1, 3, 7 and 9 set bits 2, 8, 0x80
                                                    // and 0x200 and move on both axes. Depth stays
                                                    // within 46..90 and x within -32..32.
                                                    if ((keyDown & 0x1004) != 0 || (keyDown & 2) != 0 || (keyDown & 8) != 0) {
                                                        // Up moves toward the net: depth 46 is the nearest
                                                        // the player can get and 90 is the baseline where
                                                        // resetPoint places them.
                                                        player_position[1] -= 2;
                                                        if (player_position[1] < 46) {
                                                            player_position[1] = 46;
                                                        } else {
                                                            // Only bit 1 of this counter picks the walking
                                                            // frame, so byte wraparound does no harm.
                                                            player_position[7]++;
                                                        }
                                                    }
                                                    if ((keyDown & 0x8100) != 0 || (keyDown & 0x80) != 0 || (keyDown & 0x200) != 0) {
                                                        player_position[1] += 2;
                                                        if (player_position[1] > 90) {
                                                            player_position[1] = 90;
                                                        } else {
                                                            player_position[7]++;
                                                        }
                                                    }
                                                    // The walking pose (man[2] 1) is set only when the
                                                    // sideways move was not clamped.
                                                    if ((keyDown & 0x2010) != 0 || (keyDown & 2) != 0 || (keyDown & 0x80) != 0) {
                                                        // facing_left also picks racket offsets and backhand
                                                        // sprites.
                                                        facing_left = true;
                                                        player_position[0] -= 2;
                                                        if (player_position[0] < -32) {
                                                            player_position[0] = -32;
                                                        } else {
                                                            man[2] = 1;
                                                        }
                                                    }
                                                    if ((keyDown & 0x4040) != 0 || (keyDown & 8) != 0 || (keyDown & 0x200) != 0) {
                                                        facing_left = false;
                                                        player_position[0] += 2;
                                                        if (player_position[0] > 32) {
                                                            player_position[0] = 32;
                                                        } else {
                                                            man[2] = 1;
                                                        }
                                                    }
                                                } else {
                                                    shot_mode = 1;//蓄力击球
                                                }
                                            } else {
                                                shot_mode = 2;//高吊球
                                            }
                                            //0：可移动，1：僵直
                                            if (man[6] == 0) {
                                                // Shots are only tried while the point is live;
                                                // after an out call or a second bounce the player
                                                // can still walk but not hit.
                                                switch (shot_mode) {
                                                    case 0:
                                                        // While the ball approaches, idle play drains charge
                                                        // by 3 per tick, stopping at 0.
                                                        if (accel[5] > 0) {
                                                            man[0] -= 3;
                                                            if (man[0] < 0) {
                                                                man[0] = 0;
                                                            }
                                                        }
                                                        //已蓄力则继续判断击球
                                                        if (!charged) {
                                                            // The missing break is intended. Once charged, the
                                                            // hit test in case 1 still runs, so stored charge
                                                            // swings at a ball in reach after the button is
                                                            // released.
                                                            break;
                                                        }
                                                    case 1:
                                                        // Strike zone: ball depth from player depth - 4 to
                                                        // player depth.
                                                        if (player_position[1] + 1 > player_position[6] && player_position[1] - 5 < player_position[6]) {
                                                            // Clearing shot_mode keeps the charge step after the
                                                            // switch from running on this tick.
                                                            shot_mode = 0;
                                                            // Within ±11 px, a ball above -18 gets a normal
                                                            // stroke with depth speed -640 - 50 per charge
                                                            // (-1390 at 15). From -18 to -34 it is a smash, and
                                                            // a smash at charge 15 starts the smash scene.
                                                            if (player_position[0] - 12 < player_position[4] && player_position[0] + 12 > player_position[4]) {
                                                                if (player_position[5] > -18) {
                                                                    if (player_position[0] < player_position[4]) {
                                                                        facing_left = false;
                                                                    } else {
                                                                        facing_left = true;
                                                                    }
                                                                    // man[1] 2 records a normal stroke for the opponent
                                                                    // AI; man[2] 2 is the stroke pose and man[3] gives 4
                                                                    // recovery ticks.
                                                                    man[1] = 2;
                                                                    man[2] = 2;
                                                                    man[3] = 4;
                                                                    if (!facing_left) {
                                                                        // The ball starts on the racket side: 4 px right or
                                                                        // 5 px left of the player.
                                                                        accel[0] = player_position[0] + 4 << 8;
                                                                    } else {
                                                                        accel[0] = player_position[0] - 5 << 8;
                                                                    }
                                                                    accel[5] = -640 - man[0] * 50;
                                                                    // The stroke starts 14 px up (-3584 >> 8). Example:
                                                                    // charge 10 gives depth speed -640 - 500 = -1140.
                                                                    accel[1] = -3584;
                                                                    // Example at depth 85 and charge 0: -1536 + 640 =
                                                                    // -896. Each pixel nearer than 85 lowers the launch
                                                                    // by 30, so depth 75 gives -596.
                                                                    accel[4] = -1536 - accel[5] - (player_position[1] - 85) * 30;
                                                                    f_said_smash = false;
                                                                    // AimShot sets the sideways speed and start depth
                                                                    // from the held direction, then predicts where the
                                                                    // opponent runs.
                                                                    AimShot();
                                                                } else if (player_position[5] > -35) {
                                                                    if (player_position[0] < player_position[4]) {
                                                                        facing_left = false;
                                                                    } else {
                                                                        facing_left = true;
                                                                    }
                                                                    // man[1] 3 marks a smash, which the opponent AI
                                                                    // treats apart from other shots.
                                                                    man[1] = 3;
                                                                    man[2] = 3;
                                                                    man[3] = 3;
                                                                    // Full charge also opens phase 1, the smash cut-in,
                                                                    // with obj_pos[0] as its sprite y starting at 0.
                                                                    if (man[0] == 15) {
                                                                        state[3] = 1;
                                                                        state[4] = 3;
                                                                        obj_pos[0] = 0;
                                                                    }
                                                                    if (!facing_left) {
                                                                        accel[0] = player_position[0] + 1 << 8;
                                                                    } else {
                                                                        accel[0] = player_position[0] - 4 << 8;
                                                                    }
                                                                    // Smash depth speed is -1536 - 16 per charge, so
                                                                    // -1776 at 15, starting 16 px up.
                                                                    accel[5] = -1536 - man[0] * 16;
                                                                    accel[1] = -4096;
                                                                    // Example at depth 85 and charge 15: -1536 + 1776 =
                                                                    // 240, so the smash starts already moving down.
                                                                    accel[4] = -1536 - accel[5] - (player_position[1] - 85) * 30;
                                                                    f_said_lob = false;
                                                                    AimShot();
                                                                }
                                                            } else if (player_position[0] - 20 < player_position[4] && player_position[0] + 20 > player_position[4] && player_position[5] > -15) {
                                                                // Out of normal reach but within ±19 px and lower
                                                                // than -15 is a stretch return: man[1] 5, charge
                                                                // reset, a lunge pose for 6 ticks and a soft ball.
                                                                if (player_position[0] < player_position[4]) {
                                                                    facing_left = false;
                                                                } else {
                                                                    facing_left = true;
                                                                }
                                                                man[1] = 5;
                                                                man[2] = 5;
                                                                man[3] = 6;
                                                                man[0] = 0;
                                                                if (!facing_left) {
                                                                    accel[0] = player_position[0] + 13 << 8;
                                                                } else {
                                                                    accel[0] = player_position[0] - 12 << 8;
                                                                }
                                                                accel[5] = -384;
                                                                accel[1] = -4608;
                                                                accel[4] = -1536 - accel[5] - (player_position[1] - 85) * 30;
                                                                // accel[4] above used -384; the extra -144 makes the
                                                                // final depth speed -528.
                                                                accel[5] -= 144;
                                                                // keyDown is hidden from AimShot, so a stretch
                                                                // return always goes straight and starts at the base
                                                                // depth; charge is already 0.
                                                                int held_keys = keyDown;
                                                                keyDown = 0;
                                                                f_said_smash = false;
                                                                AimShot();
                                                                keyDown = held_keys;
                                                            } else {
                                                                // A ball outside ±11 px that is not a stretch return
                                                                // is a whiff that holds the lunge pose for 10 ticks.
                                                                // A ball within ±11 px but higher than the smash
                                                                // band gets no swing.
                                                                if (player_position[0] < player_position[4]) {
                                                                    facing_left = false;
                                                                } else {
                                                                    facing_left = true;
                                                                }
                                                                man[1] = 5;
                                                                man[2] = 5;
                                                                man[3] = 10;
                                                            }
                                                        }
                                                        break;
                                                    case 2:
                                                        // Lob window: the same depth, ±11 px and height
                                                        // above -20. accel[4] is computed from -384 before
                                                        // the extra -144 makes it -528.
                                                        if (player_position[1] + 1 > player_position[6] && player_position[1] - 5 < player_position[6]) {
                                                            shot_mode = 0;
                                                            if (player_position[0] < player_position[4]) {
                                                                facing_left = false;
                                                            } else {
                                                                facing_left = true;
                                                            }
                                                            // A lob needs the ball within ±11 px and above -20;
                                                            // it starts 18 px up (-4608 >> 8).
                                                            if (player_position[0] - 12 < player_position[4] && player_position[0] + 12 > player_position[4] && player_position[5] > -20) {
                                                                // man[1] 4 marks a lob, which stages 1 and 2 answer
                                                                // with smash() once the opponent has stood still
                                                                // long enough.
                                                                man[1] = 4;
                                                                man[2] = 4;
                                                                man[3] = 4;
                                                                if (!facing_left) {
                                                                    accel[0] = player_position[0] + 1 << 8;
                                                                } else {
                                                                    accel[0] = player_position[0] - 4 << 8;
                                                                }
                                                                accel[5] = -384;
                                                                accel[1] = -4608;
                                                                accel[4] = -1536 - accel[5] - (player_position[1] - 85) * 30;
                                                                accel[5] -= 144;
                                                                AimShot();
                                                            } else {
                                                                // A lob attempt out of reach is a whiff with 10
                                                                // recovery ticks.
                                                                man[1] = 5;
                                                                man[2] = 5;
                                                                man[3] = 10;
                                                            }
                                                            // The lob toggle ends with any attempt inside the
                                                            // depth window, hit or not.
                                                            f_said_lob = false;
                                                        }
                                                        break;
                                                }
                                                //蓄力
                                                if (shot_mode != 0 && accel[5] > 0 && man[0] != 15) {
                                                    // Charge grows only while the ball comes toward the
                                                    // player (accel[5] > 0), by 1 per tick up to 15.
                                                    man[0]++;
                                                    charged = true;
                                                }
                                            }
                                        }//僵直
                                        else {
                                            // The lunge slides the player 3 px per tick toward the
                                            // facing side, to at most ±37.
                                            if (man[2] == 5) {
                                                if (!facing_left) {
                                                    player_position[0] += 3;
                                                    if (player_position[0] > 37) {
                                                        player_position[0] = 37;
                                                    }
                                                } else {
                                                    player_position[0] -= 3;
                                                    if (player_position[0] < -37) {
                                                        player_position[0] = -37;
                                                    }
                                                }
                                            }
                                            // Recovery counts down; at 0 the pose returns to
                                            // standing and input is read again on the next tick.
                                            if (--man[3] == 0) {
                                                man[2] = 0;//可移动
                                            }
                                        }

                                        // Reset to 0 below whenever the opponent moves, so man[4]
                                        // counts ticks it has stood still; the AI reads this as
                                        // settled.
                                        man[4]++;
                                        //对手移动
                                        if (player_position[2] != obj_pos[1]) {
                                            // The opponent moves toward its target by at most
                                            // player_position[8] px per tick sideways and [9] in
                                            // depth: 2 and 1 on stage 0, 1 and 1 on stage 1, 4 and
                                            // 2 on stage 2.
                                            int i = Math.abs(obj_pos[1] - player_position[2]);
                                            if (i > player_position[8]) {
                                                i = player_position[8];
                                            }
                                            if (player_position[2] < obj_pos[1]) {
                                                player_position[2] += i;
                                            } else {
                                                player_position[2] -= i;
                                            }
                                            man[4] = 0;
                                        }
                                        if (player_position[3] != obj_pos[2]) {
                                            int i = Math.abs(obj_pos[2] - player_position[3]);
                                            if (i > player_position[9]) {
                                                i = player_position[9];
                                            }
                                            if (player_position[3] < obj_pos[2]) {
                                                player_position[3] += i;
                                            } else if (se[0] != 2) {
                                                player_position[3] -= i;
                                            } else {
                                                // On stage 2 the opponent backs off at half its
                                                // depth speed: with speed 2 that is 1 px per tick.
                                                player_position[3] -= i / 2;
                                            }
                                            man[4] = 0;
                                        }
                                        // The opponent stays within x ±27 and depth -5..39
                                        // whatever its target.
                                        if (player_position[2] > 27) {
                                            player_position[2] = 27;
                                        } else if (player_position[2] < -27) {
                                            player_position[2] = -27;
                                        }
                                        if (player_position[3] > 39) {
                                            player_position[3] = 39;
                                        } else if (player_position[3] < -5) {
                                            player_position[3] = -5;
                                        }

                                        //对手回球判断
                                        if (man[6] == 0 && accel[5] < 0 && player_position[3] < player_position[6] + 2 && player_position[3] > player_position[6] - 5) {
                                            // A player smash at full charge is returned only on
                                            // stage 2, and only if the opponent stood still this
                                            // tick.
                                            if (man[1] == 3 && man[0] == 15) {
                                                // The test above needs the point live, the ball
                                                // moving toward the opponent and its depth from
                                                // opponent depth - 1 to + 4. Other shots then also
                                                // need the ball within ±9 px sideways and above -35.
                                                if (se[0] == 2 && man[4] != 0) {
                                                    ReturnShot();
                                                }
                                            } else if (player_position[2] > player_position[4] - 10 && player_position[2] < player_position[4] + 10 && player_position[5] > -35) {
                                                // The stage picks the return: smash() at 1792,
                                                // PlusCurve() at 1024, or ReturnShot() starting at
                                                // 384.
                                                switch (se[0]) {
                                                    // Stage 0 smashes a straight, low-charge ball (under
                                                    // 3) once it has stood still 3 ticks, answers a
                                                    // serve of charge under 8 with PlusCurve, and
                                                    // otherwise uses ReturnShot, except that it lets a
                                                    // ball of charge 13 or more pass while standing
                                                    // still.
                                                    case 0:
                                                        if (man[4] > 2 && man[0] < 3 && accel[3] == 0) {
                                                            smash();
                                                        } else if (man[1] == 9 && man[0] < 8) {
                                                            PlusCurve();
                                                        } else if (man[0] < 13 || man[4] == 0) {
                                                            ReturnShot();
                                                        }
                                                        break;
                                                    // Stage 1 smashes a lob or a ball of charge 5 or
                                                    // less once it has stood still 2 ticks. Otherwise a
                                                    // player deeper than 55 gets PlusCurve for charge
                                                    // under 10, and everything else gets ReturnShot.
                                                    case 1:
                                                        if (man[1] != 4 && man[0] >= 3 || man[4] < 3) {
                                                            if (man[1] != 4 && man[0] > 5 || man[4] < 2) {
                                                                if (player_position[1] > 55 && man[0] < 7 && man[4] > 2) {
                                                                    PlusCurve();
                                                                } else if (player_position[1] > 55 && man[0] < 10) {
                                                                    PlusCurve();
                                                                } else {
                                                                    ReturnShot();
                                                                }
                                                            } else {
                                                                smash();
                                                            }
                                                        } else {
                                                            smash();
                                                        }
                                                        break;
                                                    // Stage 2 smashes a lob or a ball of charge under 3
                                                    // once it has stood still 3 ticks. Otherwise a
                                                    // player deeper than 55 gets PlusCurve for charge
                                                    // under 13, and everything else gets ReturnShot.
                                                    case 2:
                                                        if (man[1] != 4 && man[0] >= 3 || man[4] < 3) {
                                                            if (player_position[1] > 55 && man[0] < 13) {
                                                                PlusCurve();
                                                            } else {
                                                                ReturnShot();
                                                            }
                                                        } else {
                                                            smash();
                                                        }
                                                        break;
                                                }
                                            }
                                        }
                                    }

                                    //offset
                                    screen_x[0] = player_position[0] + player_position[0] * player_position[1] / 128;
                                    // Perspective: x is scaled by 1 + depth/128, so the player at
                                    // x 20 and depth 90 draws at 20 + 1800/128 = 34, while the
                                    // opponent near depth -5 barely moves; paint adds 60.
                                    screen_x[1] = player_position[2] + player_position[2] * player_position[3] / 128;
                                    screen_x[2] = player_position[4] + player_position[4] * player_position[6] / 128;
                                    break;
                                case 1:
                                    //扣杀画面
                                    if (state[4] == 3) {
                                        // The cut-in halves its distance to 92 each tick, plus 1:
                                        // 0, 47, 70, 82, 88, 91, 92. At 92 state[4] steps from 3
                                        // to 2, and the ball does not move during this phase.
                                        if (obj_pos[0] != 92) {
                                            obj_pos[0] += (92 - obj_pos[0]) / 2 + 1;
                                        } else {
                                            state[4]--;
                                        }
                                    } else if (state[4] == 0) {
                                        // After the hold it speeds away by its distance past 91:
                                        // 92, 93, 95, 99, 107, 123, 155, 219, and at 184 or more
                                        // live play resumes.
                                        if (obj_pos[0] < 184) {
                                            obj_pos[0] += obj_pos[0] - 91;
                                        } else {
                                            state[3] = 0;
                                        }
                                    } else {
                                        // Values 2 and 1 hold the cut-in at 92 for two ticks.
                                        state[4]--;
                                    }
                                    break;
                                case 2:
                                    // `state[4]-- == 0` runs a phase for state[4] + 1 ticks, so 10
                                    // gives 11.
                                    if (state[4]-- == 0) {
                                        // After the clear banner the menu pays 15, since se[0] is
                                        // 3.
                                        show_menu();
                                    }
                                    break;
                                case 3:
                                    //比赛结果
                                    if (state[4]-- == 0) {
                                        // On a win, the next stage's versus screen follows. On a
                                        // loss, show_menu pays the prize for the stages already
                                        // won.
                                        if (data[4] == 1) {
                                            data[3] = 0;
                                            data[2] = 0;
                                            state[3] = 8;
                                            state[4] = 10;
                                            // start() reads the new se[0] for the next opponent's
                                            // speeds.
                                            start();
                                            // win_song_played, reset by resetPoint, lets the win
                                            // music start only once.
                                            if (!win_song_played) {
                                                stopMusic();
                                                song_id = 1;
                                                musicStart();
                                                win_song_played = true;
                                            }
                                            queueSound(5);
                                            System.gc();
                                            break;
                                        }
                                        if (!lose_song_played) {
                                            stopMusic();
                                            song_id = 0;
                                            musicStart();
                                            lose_song_played = true;
                                        }
                                        // show_menu pays for the stages won so far; losing the
                                        // first match pays nothing because se[0] is 0.
                                        show_menu();
                                    }
                                    break;
                                case 5:
                                case 8:
                                    // Shared countdown for the out call (4 ticks) and the versus
                                    // screen (11 ticks); keys held are dropped when play resumes.
                                    if (state[4]-- == 0) {
                                        state[3] = 0;
                                        f_said_smash = false;
                                        keyDown = 0;
                                    }
                                    break;
                                case 9:
                                    // Toggles and keys are cleared on every scoring tick, so
                                    // nothing carries into the next point.
                                    f_said_smash = false;
                                    f_said_lob = false;
                                    keyDown = 0;
                                    if (state[4]-- == 0) {
                                        if (data[4] == 1) {
                                            // Two games win the match. A third stage win sends
                                            // se[0] to 3 and shows the clear banner (phase 2);
                                            // otherwise the result banner shows.
                                            if (++data[2] == 2) {
                                                state[4] = 10;
                                                if (++se[0] == 3) {
                                                    state[3] = 2;
                                                } else {
                                                    state[3] = 3;
                                                }
                                            } else {
                                                // Game won but not the match: start() clears the
                                                // points and sets up the next game's first point.
                                                state[3] = 0;
                                                start();
                                            }
                                            break;
                                        }
                                        // Opponent game: a second one ends the match with the loss
                                        // banner.
                                        if (data[4] == 2) {
                                            if (++data[3] == 2) {
                                                state[3] = 3;
                                                state[4] = 10;
                                            } else {
                                                state[3] = 0;
                                                start();
                                            }
                                        } else {
                                            // No game winner yet: the next point starts and sides
                                            // swap.
                                            state[3] = 0;
                                            // resetPoint keeps points and games, swaps sides and
                                            // sets up the next serve.
                                            resetPoint();
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case 3:
                    //帮助
                    if ((keyNew & 0x40000) != 0 && state[0] == 3) {//返回
                        keyNew = 0;
                        keyDown = 0;
                        show_menu();
                    }
                    // Help and about scroll one 15-px line per press: help down to -630 (42
                    // lines), about down to -360 (24 lines).
                    if ((keyNew & 0x8100) != 0 && help > -630) {
                        help -= 15;
                    }
                    if ((keyNew & 0x1004) != 0 && help < 0) {
                        help += 15;
                    }
                    // Both offsets scroll on every press; drawScreen shows only the one that
                    // matches ml.count, and the menu resets both.
                    if ((keyNew & 0x8100) != 0 && offset > -360) {
                        offset -= 15;
                    }
                    if ((keyNew & 0x1004) != 0 && offset < 0) {
                        offset += 15;
                    }
                    break;
                case 4:
                    //音乐
                    if ((keyNew & 0x40000) != 0 && state[0] == 4) {//返回
                        keyNew = 0;
                        keyDown = 0;
                        show_menu();
                    }
                    if ((keyNew & 0x20) != 0 && state[0] == 4) {//确定
                        // Confirm applies the shown option and returns to the menu; soundon is not
                        // written to the record.
                        if (sub_ml.count == 0) {
                            soundon = true;
                            System.out.println(soundon);
                            keyNew = 0;
                            keyDown = 0;
                            show_menu();
                        } else if (sub_ml.count == 1) {
                            soundon = false;
                            System.out.println(soundon);
                            keyNew = 0;
                            keyDown = 0;
                            show_menu();
                        }
                    }
                    if ((keyNew & 0x2000) != 0 || (keyNew & 0x10) != 0 || (keyNew & 0x4000) != 0 || (keyNew & 0x40) != 0) {
                        // Any direction flips between the two options.
                        sub_ml.count = (sub_ml.count + 1) % 2;
                        try {
                            Thread.sleep(200L);
                        } catch (Throwable e) {}
                    }
                    break;
            }

            // Stops before the repaint if running went false during this tick.
            if (!running) {
                break;
            }

            // Sound hand-off, done on even ticks while effects are on. A pending id in se[2] moves
            // to se[1], and se[2] goes back to 127. Only the latest queueSound since the last
            // hand-off survives. The handing_off/queueing flags pair with queueSound around se[2].
            if ((key[2] & 1L) == 0L && se_on && se[2] != 127) {
                while (queueing) {
                    sleep();
                }
                // handing_off goes up before queueing is checked again, so a queueSound that began
                // between the two checks finishes before se[2] is read.
                handing_off = true;
                while (queueing) {
                    sleep();
                }
                se[1] = se[2];
                se[2] = 127;
                handing_off = false;
            }
            // The tick counter moves after the hand-off, so sounds pass on only every other tick.
            ++key[2];
            // display has to be set before repaint; set after, a quick paint could clear it first
            // and leave the loop below waiting.
            display = true;
            repaint();
            //等待绘制完成
            while (display) {
                sleep();
            }
        }
        shutdown();
    }

    /**
     * Returns to the menu. With se[0] at 1..3 it pays 1, 5 or 15. The total is drawn with four
     * zeros appended, so 15 shows as $ 150000. It is capped at 65535 and saved.
     */
    private void show_menu() {
        lose_song_played = false;
        if (se[0] != 0) {
            if (prize_total != 65535) {
                byte[] prize = {1, 5, 15};
                // Example: a total of 65530 plus 15 would pass 65535, so the total is set to 65535
                // and later payments are skipped.
                if (prize_total + prize[se[0] - 1] < 65535) {
                    prize_total += prize[se[0] - 1];
                } else {
                    prize_total = 65535;
                }
                saveRecords();
            }
            // Clearing the stage means the next match from the menu starts on stage 0.
            se[0] = 0;
        }
        // Ends any sound message countdown left over from before.
        state[2] = 0;
        state[0] = 1;
        state[1] = 0;
        queueSound(0);
        key[0] = System.currentTimeMillis() + 400L;
        System.gc();
    }

    /**
     * Starts a match for stage se[0]. left_court is set true so the toggle in resetPoint
     * begins the first point with it false.
     */
    private void start() {
        switch (se[0]) {
            case 0:
                player_position[8] = 2;
                player_position[9] = 1;
                break;
            case 1:
                player_position[8] = 1;
                player_position[9] = 1;
                break;
            case 2:
                player_position[8] = 4;
                player_position[9] = 2;
                break;
        }
        left_court = true;
        // Points reset here; callers reset games when they need to.
        data[1] = data[0] = 0;
        resetPoint();
    }

    //死球后恢复/发球恢复
    private void resetPoint() {
        // Sets up the next point. Sides swap every point. The server alternates by games played:
        // the player serves when data[2] + data[3] is even.
        win_song_played = false;
        queueSound(0);
        if (!left_court) {
            left_court = true;
        } else {
            left_court = false;
        }
        data[4] = 0;
        man[1] = 0;
        man[3] = 0;
        // The player starts at x 20 with left_court false and -20 with it true, on the baseline at
        // depth 90; the opponent mirrors that x at depth -5.
        if (!left_court) {
            player_position[0] = 20;
        } else {
            player_position[0] = -20;
        }
        player_position[1] = 90;
        man[0] = 0;
        charged = false;
        player_position[2] = (byte) (-player_position[0]);
        player_position[3] = -5;
        // The ball starts 12 px up (-3072 >> 8) whoever serves.
        accel[1] = -3072;
        if ((data[2] + data[3] & 1) == 0) {
            // Player serve: the ball is held 5 px left of the player and 1 px in front, with a
            // downward speed of 1 so serve step 6 makes it fall and start bouncing.
            man[2] = 6;
            accel[0] = player_position[0] - 5 << 8;
            accel[2] = player_position[1] - 1 << 8;
            accel[4] = 1;
        } else {
            // key[2] & 7 gives 0..7, so the opponent waits 12..26 ticks. Bit 3 picks its first
            // pacing direction.
            state[6] = (byte) (12L + (key[2] & 7L) * 2L);
            if ((key[2] & 8L) == 0L) {
                pacing_left = false;
            } else {
                pacing_left = true;
            }
            // Opponent serve: step 10 paces until the wait in state[6] ends.
            man[2] = 10;
            // The ball starts 5 px left of the opponent, but step 10 moves it to x + 3 on its
            // first tick.
            accel[0] = player_position[2] - 5 << 8;
            accel[2] = player_position[3] - 1 << 8;
            accel[4] = 0;
        }
        player_position[4] = (byte) (accel[0] >> 8);
        player_position[5] = (byte) (accel[1] >> 8);
        player_position[6] = (byte) (accel[2] >> 8);
        accel[3] = 0;
        accel[5] = 0;
        man[5] = 0;
        man[6] = 0;
        pause = false;
        key[0] = System.currentTimeMillis() + 400L;

        // Slots 12 to 15 get -127 and 17 to 20 get 0; drawScreen sets slot 17 again on every match
        // frame.
        for (count = 0; count < 4; count++) {
            player_position[count + 12] = -127;
            player_position[count + 17] = 0;
        }
        // screen_x is brought up to date now, so the first frame of the point draws the new
        // positions before any tick has run.
        screen_x[0] = player_position[0] + player_position[0] * player_position[1] / 128;
        screen_x[1] = player_position[2] + player_position[2] * player_position[3] / 128;
        screen_x[2] = player_position[4] + player_position[4] * player_position[6] / 128;
    }

    //计算对手要去的落点
    private void CalcShot() {
        // Steps a copy of the ball with gravity 96 until it would touch the ground, always at
        // least one step. The landing x and depth go to obj_pos[1] and [2], where the opponent
        // runs. A stage-2 serve adds two extra steps. It then queues hit sound 1 for charge under
        // 10, otherwise 2, and restarts song_filenames[3].
        boolean is_ok = true;
        obj_pos[1] = accel[0];
        int k = accel[1];
        obj_pos[2] = accel[2];
        int j1 = accel[4];
        // Example: a stroke from height -3584 at vertical speed -896 touches the ground after 23
        // steps.
        while (is_ok) {
            obj_pos[1] += accel[3];
            obj_pos[2] += accel[5];
            k += j1;
            j1 += 96;
            if (k >= 0) {
                is_ok = false;
            }
        }
        // On stage 2 the opponent overshoots a serve by two more steps.
        if (se[0] == 2 && man[1] == 9) {
            obj_pos[1] += accel[3] * 2;
            obj_pos[2] += accel[5] * 2;
        }
        // `+` binds before `>>`: one more step is added, then the result is converted to whole
        // pixels.
        obj_pos[1] = obj_pos[1] + accel[3] >> 8;
        obj_pos[2] = obj_pos[2] + accel[5] >> 8;
        if (man[0] < 10) {
            stopMusic();
            song_id = 3;
            musicStart();
            queueSound(1);
            return;
        }
        stopMusic();
        song_id = 3;
        musicStart();
        queueSound(2);
    }

    private void AimShot() {
        // t is minus the number of ticks from player depth to depth 5. Left aims the ball at x -30
        // there, right at +30, and no direction goes straight. Example: depth 85 at speed -640
        // gives t = 80*256/-640 = -32. From x 0 aiming left, 30*256/-32 = -240 per tick reaches
        // -30 after 32 ticks. t of 0 skips the division.
        int t = (player_position[1] - 5) * 256 / accel[5];
        if (t != 0) {
            if ((keyDown & 0x2010) != 0) {
                accel[3] = (player_position[0] + 30) * 256 / t;
            } else if ((keyDown & 0x4040) != 0) {
                accel[3] = (player_position[0] - 30) * 256 / t;
            } else {
                accel[3] = 0;
            }
        } else {
            accel[3] = 0;
        }
        // The ball starts 1 px in front of the player. Up moves the start 192 per charge toward
        // the opponent and down moves it 128 back, which shifts the landing spot.
        accel[2] = player_position[1] - 1 << 8;
        if ((keyDown & 0x1004) != 0) {
            accel[2] -= man[0] * 192;
        } else if ((keyDown & 0x8100) != 0) {
            accel[2] += man[0] * 128;
        }
        // The bounce count restarts with the new shot, so its first bounce is judged for out.
        man[5] = 0;
        // Runs last, after the sideways speed and start depth are final, since it steps from those
        // values.
        CalcShot();
    }

    /**
     * Counts ticks until the ball depth passes the player's depth and leaves the result in count,
     * which callers divide by. It advances accel[2] while counting, so callers must reset accel[2]
     * afterwards.
     */
    private void countSteps() {
        boolean is_ok = true;
        count = 0;
        while (is_ok) {
            accel[2] += accel[5];
            // Counts while the ball is at or in front of the player's depth. Example: from depth 7
            // (1792) at 1024 per tick toward a player at depth 90, depths 11 to 87 are counted and
            // 91 stops it, so count is 20.
            if ((accel[2] >> 8) <= player_position[1]) {
                count++;
            } else {
                is_ok = false;
            }
        }
    }

    //对手回球
    private void InitCurve() {
        // Shared setup for every opponent return. The caller must set accel[5] first. The branches
        // tell which shot it is by the exact values 1792 (smash) and 1024 (PlusCurve), so those
        // constants must match the callers. Targets are fixed-point x, e.g. 7424 is 29 << 8.
        stopMusic();
        song_id = 3;
        musicStart();
        // Example: a ReturnShot at opponent depth 3 gives -1536 + 384 - 0 = -1152.
        accel[4] = -1536 + accel[5] - (3 - player_position[3]) * 30;
        switch (se[0]) {
            case 0:
                // Stage 0 answers a shot taken while it was moving, other than a serve, with a
                // faster ball to x ±29 on the player's side; otherwise it sends a slower ball
                // close to the player.
                if (man[4] == 0 && man[1] != 9) {
                    accel[5] += 144;
                    int target;
                    if (player_position[0] < 0) {
                        target = -7424;
                    } else {
                        target = 7424;
                    }
                    countSteps();
                    // The sideways speed spreads the distance over count ticks, so the ball
                    // reaches the target as it passes the player's depth.
                    accel[3] = (target - accel[0]) / count;
                } else {
                    // Example: a player at depth 90 slows the return by 160 - 80 = 80, and at
                    // depth 50 by the full 160.
                    accel[5] -= 160 - (player_position[1] - 50) * 2;
                    int target;
                    if (player_position[0] > 0) {
                        // `+` binds before `<<`, so this is (15 + (depth - 50) / 10) << 8. At
                        // player depth 90 that is 19 px, and a player at x 10 gets the ball at 10
                        // - 19 = -9.
                        target = 15 + (player_position[1] - 50) / 10 << 8;
                    } else {
                        // At or left of centre the offset is -(15 - (depth - 50)/10): at depth 90
                        // that is -11, so a player at x -10 gets the ball at -10 + 11 = 1.
                        target = -(15 - (player_position[1] - 50) / 10) << 8;
                    }
                    countSteps();
                    accel[3] = -(accel[0] - (player_position[0] << 8) + target) / count;
                }
                // Stage 0 keeps the opponent where it is sideways and sends it to depth 5.
                obj_pos[1] = player_position[2];
                obj_pos[2] = 5;
                break;

            case 1: {
                int target;
                // 1792 marks smash(). It loses 144 in speed and goes 25 px across from the player
                // when charge was under 3; otherwise the target is the ball's own x, so it flies
                // straight.
                if (accel[5] == 1792) {
                    accel[5] -= 144;
                    if (man[0] < 3) {
                        if (player_position[0] < 0) {
                            target = player_position[0] + 25 << 8;
                        } else {
                            target = player_position[0] - 25 << 8;
                        }
                    } else {
                        target = accel[0];
                    }
                } else if (accel[5] == 1024) {
                    // 1024 marks PlusCurve(). It loses 144 and goes 25 px across once the opponent
                    // has stood still 2 ticks; otherwise it flies straight.
                    accel[5] -= 144;
                    if (man[4] >= 2) {
                        if (player_position[0] < 0) {
                            target = player_position[0] + 25 << 8;
                        } else {
                            target = player_position[0] - 25 << 8;
                        }
                    } else {
                        target = accel[0];
                    }
                } else {
                    // ReturnShot aims at the centre and gains 144 in speed against a player nearer
                    // than depth 55 when the opponent has stood still 3 ticks.
                    if (man[4] > 2 && player_position[1] < 55) {
                        accel[5] += 144;
                    }
                    target = 0;
                }
                countSteps();
                accel[3] = (target - accel[0]) / count;
                // Stage 1 sends the opponent back to the centre, keeping its depth.
                obj_pos[1] = 0;
                obj_pos[2] = player_position[3];
                break;
            }

            case 2: {
                int target;
                if (accel[5] == 1792) {
                    // Stage 2 smashes to x ±26 (6656 >> 8), on the side away from the player.
                    if (player_position[0] > 0) {
                        target = -6656;
                    } else {
                        target = 6656;
                    }
                } else if (accel[5] == 1024) {
                    // Stage 2's PlusCurve goes to x ±25 away from the player when it has stood
                    // still 2 ticks and charge is under 5, slowing by 160 against a player deeper
                    // than 68 and speeding up by 144 otherwise.
                    if (man[4] >= 2 && man[0] < 5) {
                        if (player_position[0] > 0) {
                            target = -6400;
                        } else {
                            target = 6400;
                        }
                        if (player_position[1] > 68) {
                            accel[5] -= 160;
                        } else {
                            accel[5] += 144;
                        }
                    } else {
                        target = accel[0];
                    }
                } else if (player_position[1] < 55) {
                    // A player nearer than depth 55 gets a faster ball to x ±15 (3840 >> 8) on the
                    // side away from them.
                    if (player_position[0] > 0) {
                        target = -3840;
                    } else {
                        target = 3840;
                    }
                    accel[5] += 144;
                } else {
                    // Otherwise the return goes straight to the centre.
                    target = 0;
                }
                countSteps();
                // Stage 2 leaves obj_pos as it is, so the opponent keeps running to its last
                // target.
                accel[3] = (target - accel[0]) / count;
                break;
            }
        }
        // countSteps moved accel[2], so it is reset here: the ball starts 4 px in front of the
        // opponent.
        accel[2] = player_position[3] + 4 << 8;
        // Charge and bounce count reset, so the player builds charge again for the next return.
        man[0] = 0;
        charged = false;
        man[5] = 0;
    }

    private void PlusCurve() {
        // 1024 is the value InitCurve tests for this shot; the ball starts 14 px up.
        accel[5] = 1024;
        accel[1] = -3584;
        InitCurve();
        queueSound(2);
    }

    private void smash() {
        // 1792 is the value InitCurve tests for this shot; the ball starts 16 px up.
        accel[5] = 1792;
        accel[1] = -4096;
        InitCurve();
        queueSound(2);
    }

    /**
     * The extra +144 comes after InitCurve, so accel[4] there uses the base speed.
     */
    private void ReturnShot() {
        accel[5] = 384;
        // Starts 18 px up; 384 matches neither tested value, so InitCurve takes its default
        // branches.
        accel[1] = -4608;
        InitCurve();
        accel[5] += 144;
        queueSound(1);
    }

    /**
     * Each event replaces keyDown with a single value, so only the last key counts. Arrows are
     * 0x1000 up, 0x2000 left, 0x4000 right and 0x8000 down, and digit n is 1 << n. Codes -5, -6,
     * -7 and '*' register only on release.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            // -7 and -6 clear keyDown on press; their bits come on release, so a soft key acts
            // once it is let go.
            case -7:
                keyDown = 0;
                return;
            case -6:
                keyDown = 0;
                return;
            // -5 clears keyDown and leaves the switch; its bit also comes on release.
            case -5:
                keyDown = 0;
                break;
            case -4:
                // During the toss, direction presses also record the serve direction.
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 2;
                }
                keyDown = 16384;
                return;
            case -3:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 1;
                }
                keyDown = 8192;
                return;
            // Down records no serve direction.
            case -2:
                keyDown = 32768;
                return;
            case -1:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 0;
                }
                keyDown = 4096;
                return;
            // '#' leaves keyDown as it is.
            case KEY_POUND:
                return;
            case KEY_STAR:
                keyDown = 0;
                return;
            case KEY_NUM0:
                // On the menu 0 sets bit 1 and clears lob, so a later 0 release there clears
                // keyDown.
                if (state[0] == 1) {//主菜单按键
                    lob = false;
                    keyDown = 1;
                    return;
                }
                // In a match, 0 toggles the lob. The first press sets f_said_lob and bit 1.
                // Another press, or a press while 5 is toggled on, clears f_said_lob and keyDown.
                if (state[0] == 2 && (man[2] != 6 || man[2] != 7 || man[2] != 8 || man[2] != 9)) {
                    if (!f_said_lob && !f_said_smash) {
                        f_said_lob = true;
                        keyDown = 1;
                    } else {
                        f_said_lob = false;
                        keyDown = 0;
                    }
                    lob = true;
                    return;
                }
                break;
            case KEY_NUM1:
                keyDown = 2;
                return;
            case KEY_NUM2:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 0;
                }
                keyDown = 4;
                return;
            case KEY_NUM3:
                keyDown = 8;
                return;
            case KEY_NUM4:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 1;
                }
                keyDown = 16;
                return;
            case KEY_NUM5:
                // On menus, 5 confirms.
                if (state[0] == 1 || state[0] == 3 || state[0] == 4) {
                    smash = false;
                    keyDown = 32;
                    return;
                }
                // In a match 5 toggles charging, but not while the lob toggle is on; a press then
                // clears keyDown and leaves f_said_smash false.
                if (state[0] == 2) {
                    if (!f_said_smash && !f_said_lob) {
                        f_said_smash = true;
                        keyDown = 32;
                    } else {
                        f_said_smash = false;
                        keyDown = 0;
                    }
                    smash = true;
                    return;
                }
                break;
            case KEY_NUM6:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 2;
                }
                keyDown = 64;
                return;
            case KEY_NUM7:
                keyDown = 128;
                return;
            case KEY_NUM8:
                keyDown = 256;
                return;
            case KEY_NUM9:
                keyDown = 512;
                return;
        }
    }

    /**
     * A release usually clears keyDown. Releases of 5 and 0 keep their bit while their toggle flag
     * is set, so charge or lob lasts without holding the key.
     */
    public final void keyReleased(int k) {
        switch (k) {
            // Soft-key releases put their own bit in keyDown (-7 0x40000, -6 0x20000, -5 0x10000),
            // which run sees as a new bit on its next tick.
            case -7:
                keyDown = 262144;
                return;
            case -6:
                keyDown = 131072;
                return;
            case -5:
                keyDown = 65536;
                break;
            case -4:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 2;
                }
                keyDown = 0;
                return;
            case -3:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 1;
                }
                keyDown = 0;
                return;
            case -2:
                keyDown = 0;
                return;
            case -1:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 0;
                }
                keyDown = 0;
                return;
            case KEY_POUND:
                return;
            // A '*' release sets 0x400, read by the sound effect toggles.
            case KEY_STAR:
                keyDown = 1024;
                return;
            case KEY_NUM0:
                // lob false means 0 was last pressed outside a match, so its release just clears
                // keyDown.
                if (!lob) {
                    keyDown = 0;
                    return;
                }
                if (f_said_lob) {
                    keyDown = 1;
                    return;
                }
                if (man[2] == 6 && man[2] == 7 && man[2] == 8 && man[2] == 9) {
                    break;
                }
                keyDown = 0;
                return;
            case KEY_NUM1:
                keyDown = 0;
                return;
            case KEY_NUM2:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 0;
                }
                keyDown = 0;
                return;
            case KEY_NUM3:
                keyDown = 0;
                return;
            case KEY_NUM4:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 1;
                }
                keyDown = 0;
                return;
            case KEY_NUM5:
                // smash false means 5 was last pressed on a menu screen, so its release just
                // clears keyDown.
                if (!smash) {
                    keyDown = 0;
                    return;
                }
                if (f_said_smash) {
                    keyDown = 32;
                    return;
                }
                if (man[2] == 7 && man[2] == 8 && man[2] == 9) {
                    break;
                }
                keyDown = 0;
                return;
            case KEY_NUM6:
                if (man[2] == 7 || man[2] == 8) {
                    lob_out = 2;
                }
                keyDown = 0;
                return;
            case KEY_NUM7:
                keyDown = 0;
                return;
            case KEY_NUM8:
                keyDown = 0;
                return;
            case KEY_NUM9:
                keyDown = 0;
                return;
        }
    }

    /**
     * Clears the screen, then draws in a 128x160 region at the centering offsets.
     */
    public final void paint(Graphics g) {
        // The whole screen is cleared black first, since the play area covers only part of it.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate(ofs_x, ofs_y);
        g.clipRect(0, 0, 128, 160);
        // An exit code replaces all other drawing; any exception while drawing it is swallowed.
        if (exit_code > 0) {
            try {
                g.setColor(255, 255, 255);
                drawError(g);
                return;
            } catch (Exception exception) {
                return;
            }
        }
        // Out of memory shows a fixed two-line message in the play area.
        if (outOfMemory) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 120, 120);
            g.setColor(255, 255, 255);
            BaseCanvas.drawMessage(g, "heap is,insufficient.");
            // drawScreen is skipped here, so display is cleared directly to free the game loop.
            display = false;
            return;
        }

        // drawScreen clears display at its end, which lets run start the next tick.
        try {
            drawScreen(g);
        } catch (Exception exception1) {
        }
    }

    /**
     * Draws through the gc field, so the helper draw methods work only inside this call. The
     * screen is state[0]*2 + state[1]. An even case is a first frame: it advances state[1] and
     * falls through.
     */
    private synchronized void drawScreen(Graphics g) {
        gc = g;
        setInk(255, 255, 255);
        // A blank frame fills white and skips the frame counter and the screen switch, but the
        // exit overlay and the display clear below still run.
        if (f_blankfrm) {
            fillBox(0, 0, 120, 120);
        } else {
            g.setFont(fnt);

            cnt++;
            switch (state[0] * 2 + state[1]) {
                // Loading screen, first frame: black play area only.
                case 0:
                    setInk(0, 0, 0);
                    fillBox(0, 0, 120, 120);
                    state[1]++;
                    break;

                case 1:
                    //载入中
                    setInk(0, 0, 0);
                    fillBox(0, 0, 120, 120);
                    if (!no_data) {
                        setInk(255, 255, 255);
                        drawText("载入中……", 64, 64);
                        setInk(255, 0, 0);
                        // Bar width is 108*count/67; for example, 33 images loaded gives 53 px.
                        fillBox(6, 81, 108 * count / img.length, 8);
                        setInk(192, 192, 192);
                        // The outline sits 1 px outside the 108-px bar.
                        outlineRect(5, 80, 109, 9);
                    } else {
                        drawText("无数据", 48, 64);
                    }
                    break;

                case 2:
                    state[1]++;

                case 3:
                    //主菜单
                    if (err_exit) {
                        if ((++state[5] & 2) == 0) {
                            setInk(255, 255, 255);
                        }
                        drawText("数据传输中", 24, 78);
                    } else {
                        // The court background, the net and sprite 55 form the menu backdrop.
                        drawSprite(52, 0, 0);
                        gc.setColor(255, 255, 255);
                        gc.drawString("退出", 96, 130, 20);
                        // Reset on each menu frame, so every match starts with the same pause
                        // label.
                        pause_title = "暂停";
                        drawSprite(53, 15, 50);
                        drawSprite(55, 15, 5);
                        //money
                        setInk(255, 245, 104);
                        drawText("总奖金", 43, 69);
                        if (state[2] == 0) {
                            if (prize_total == 0) {
                                drawText("$ 0", 50, 84);
                            } else {
                                // The total shows with four zeros appended: 21 is drawn as $
                                // 210000.
                                drawText("$ " + prize_total + "0000", 35, 84);
                            }
                        } else {
                            drawText(msg_sound, 32, 93);
                        }
                        // Arrows 56 and 57 flank the selected item, whose text is centred at x 60.
                        drawSprite(56, 28, 93);
                        drawSprite(57, 88, 93);
                        gc.drawString(ml.lines[ml.count], 60, 90, 17);
                        setInk(255, 255, 255);
                        drawText("(C)EXAMPLE", 40, 114);
                    }
                    break;

                case 4:
                    state[1]++;

                case 5:
                    // Until the dialog is done, the match screen draws only the dialog panel and
                    // soft-key labels.
                    if (!dialog_done) {
                        drawSprite(52, 0, 0);
                        gc.setColor(253, 231, 104);
                        // Two rounded rectangles, the outer one 2 px larger, make a framed panel;
                        // the same pair frames help, about, pause and the exit page.
                        gc.fillRoundRect(6, 6, 108, 108, 3, 3);
                        gc.setColor(3, 148, 29);
                        gc.fillRoundRect(8, 8, 104, 104, 3, 3);
                        gc.setColor(255, 255, 255);
                        gc.drawString(left_label, 1, 134, 20);
                        // The soft-key label is
                        // right-aligned to x 124. Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER.
                        gc.drawString(right_label, 125 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                Font.SIZE_SMALL).stringWidth(right_label) - 1, 134, 20);
                        Dialog.draw(gc, 64, 70, 15);
                        break;
                    }
                    //主游戏界面
                    drawSprite(52, 0, 0);
                    gc.setColor(255, 255, 255);
                    gc.drawString(pause_title, 0, 130, 20);
                    gc.drawString("标题", 96, 130, 20);
                    ball_drawn = false;
                    // Draw order gives depth. The ball is drawn before the opponent if behind
                    // them, before the net if on the far side, before the player if behind them,
                    // and otherwise last. ball_drawn keeps it from being drawn twice.
                    if (state[3] != 8) {
                        if (player_position[6] < player_position[3] + 7) {
                            drawBall();
                        }
                        // Opponent frame 28, 27 or 26 by depth, plus 3 per stage.
                        if (player_position[3] < 12) {
                            player_position[17] = 28;
                        } else if (player_position[3] < 24) {
                            player_position[17] = 27;
                        } else {
                            player_position[17] = 26;
                        }
                        //对手
                        drawSprite(player_position[17] + se[0] * 3, screen_x[1] + 60 - 7, player_position[3] + 7);
                        // Depth 45 is the net line for draw order.
                        if (player_position[6] < 45 && !ball_drawn) {
                            drawBall();
                        }
                    }
                    drawSprite(53, 15, 50);
                    // During the versus phase neither player nor ball is drawn.
                    if (state[3] != 8) {
                        if (player_position[6] < player_position[1] + 7 && !ball_drawn) {
                            drawBall();
                        }
                        int px = screen_x[0] + 60;
                        byte py = player_position[1];
                        int player_dist = 0;
                        int lift = 0;
                        int racket = 0;
                        // Far depths move the racket base from 35 to 38 (below 75) or 41 (below
                        // 65), and tighten the player sprite.
                        if (player_position[1] < 65) {
                            player_dist = 1;
                            lift = 2;
                            racket = 6;
                        } else if (player_position[1] < 75) {
                            lift = 1;
                            racket = 3;
                        }
                        // man[2] picks the pose: 0 standing, 1 walking, 2 stroke, 3 smash, 4 lob,
                        // 5 lunge, 6 and 10 waiting to serve, 7 and 8 toss, 9 serve strike.
                        switch (man[2]) {
                            case 0: {
                                int ofs;
                                if (!facing_left) {
                                    ofs = 2;
                                } else {
                                    ofs = -10;
                                }
                                // The idle racket bobs 4 to 6 px below the player as (cnt >> 2) %
                                // 3 cycles every 12 frames.
                                drawSprite(35 + racket, px + ofs, py + (cnt >> 2) % 3 + 4);
                                drawPlayer(player_dist, lift);
                                break;
                            }
                            case 1:
                                if (!facing_left) {
                                    drawSprite(35 + racket, px + 9, py + 5);
                                    drawSprite(6, px - 8, py);
                                    drawSprite(7, px - player_dist, py);
                                    // Bit 1 of cnt swaps the leg frames every two frames.
                                    if ((cnt & 2) == 0) {
                                        drawSprite(8, px - 8, py + 12 - lift);
                                        drawSprite(9, px - player_dist, py + 12 - lift);
                                    } else {
                                        drawSprite(10, px - 8, py + 12 - lift);
                                        drawSprite(11, px - player_dist, py + 12 - lift);
                                    }
                                    break;
                                }
                                drawSprite(35 + racket, px - 17, py + 5);
                                drawSprite(12, px - 10, py);
                                drawSprite(13, px - player_dist, py);
                                if ((cnt & 2) == 0) {
                                    drawSprite(14, px - 10, py + 12 - lift);
                                    drawSprite(15, px - player_dist, py + 12 - lift);
                                } else {
                                    drawSprite(16, px - 10, py + 12 - lift);
                                    drawSprite(17, px - player_dist, py + 12 - lift);
                                }
                                break;

                            case 2: {
                                int ofs;
                                if (!facing_left) {
                                    ofs = 0;
                                } else {
                                    ofs = -8;
                                }
                                drawSprite(36 + racket, px + ofs, py + 4);
                                drawPlayer(player_dist, lift);
                                break;
                            }

                            case 3: {
                                int ofs;
                                if (!facing_left) {
                                    ofs = 0;
                                } else {
                                    ofs = -8;
                                }
                                drawSprite(37 + racket, px + ofs, py - 10);
                                drawPlayer(player_dist, lift);
                                break;
                            }

                            case 4: {
                                int ofs;
                                if (!facing_left) {
                                    ofs = 0;
                                } else {
                                    ofs = -8;
                                }
                                drawSprite(36 + racket, px + ofs, py + 4);
                                drawPlayer(player_dist, lift);
                                break;
                            }

                            case 5: {
                                int ofs;
                                if (!facing_left) {
                                    ofs = 8;
                                } else {
                                    ofs = -18;
                                }
                                drawSprite(36 + racket, px + ofs, py);
                                if (!facing_left) {
                                    drawSprite(18, px - 11, py);
                                    drawSprite(19, px - player_dist, py);
                                    drawSprite(20, px - 11, py + 9 - lift);
                                    drawSprite(21, px - player_dist, py + 9 - lift);
                                } else {
                                    //反拍
                                    drawSprite(22, px - 8, py);
                                    drawSprite(23, px - player_dist, py);
                                    drawSprite(24, px - 8, py + 9 - lift);
                                    drawSprite(25, px - player_dist, py + 9 - lift);
                                }
                                break;
                            }

                            // Serve poses use the base racket frames with no depth shift, since
                            // the server stands at depth 90.
                            case 6:
                            case 10:
                                drawSprite(36, px - 15, py + 6);
                                drawPlayer(player_dist, lift);
                                break;

                            case 7:
                            case 8:
                                drawSprite(35, px - 8, py - 6);
                                drawPlayer(player_dist, lift);
                                break;

                            case 9:
                                drawSprite(37, px - 8, py - 6);
                                drawPlayer(player_dist, lift);
                                break;
                        }

                        // A ball in front of everything is drawn last.
                        if (!ball_drawn) {
                            drawBall();
                        }
                    }
                    //press-bar
                    drawSprite(54, 0, 110);
                    setInk(255, 0, 0);
                    // The charge bar grows 7 px per charge: 5 px at 0, 110 at 15.
                    fillBox(5, 113, man[0] * 7 + 5, 3);
                    // Phases above 1 draw the score panel with a 26x8 grid of 4-px cells.
                    if (state[3] > 1) {//比分栏边框颜色
                        setInk(255, 127, 1);
                        fillBox(4, 7, 113, 41);
                        setInk(0, 0, 0);
                        fillBox(6, 9, 109, 37);
                        //网格颜色
                        setInk(89, 89, 89);
                        // 8 rows by 26 columns of 4-px cells from (8, 11); drawPattern's 3x3 dots
                        // use the same 4-px pitch, so they fall inside these cells.
                        for (int i = 0; i < 8; i++) {
                            for (int j = 0; j < 26; j++) {
                                outlineRect(8 + j * 4, 11 + i * 4, 4, 4);
                            }
                        }
                        // Yellow stays set for the glyph dots drawn in phase 9.
                        setInk(255, 242, 0);
                    }
                    switch (state[3]) {
                        case 1:
                            // The smash cut-in is drawn 64 px above its scene y.
                            drawSprite(44, 20, obj_pos[0] - 64);
                            break;

                        case 2:
                            drawSprite(64, 5, 8);
                            break;

                        case 3:
                            if (data[4] == 1) {
                                drawSprite(61, 5, 8); //WIN
                            } else {
                                drawSprite(62, 5, 8); //LOSE
                            }
                            break;

                        case 5:
                            drawSprite(65, 5, 8); //OUT
                            break;

                        case 8:
                            // Stage title 58 + se[0], the player face 45, VS, and the opponent
                            // face 46 + se[0].
                            drawSprite(58 + se[0], 5, 8);
                            drawSprite(45, 15, 65);
                            drawSprite(51, 50, 60); //VS.
                            drawSprite(46 + se[0], 75, 65);
                            break;

                        case 9:
                            // A decided game shows GAME with the winner's face: 45 for the player,
                            // 46 + stage for the opponent.
                            if (data[4] != 0) {
                                drawSprite(63, 5, 8); //GAME
                                int face = 45;
                                if (data[4] != 1) {
                                    face = 46 + se[0];
                                }
                                drawSprite(face, 45, 50);
                            } else if (data[0] == 3 && data[1] == 3) {
                                drawSprite(66, 5, 8); //Deuce
                            } else {
                                // Player points at x 0 and opponent points at 60. Dots 49/50 show
                                // games won, 0 or 1 each.
                                drawCourtItem(gc, data[0], 0);
                                // The separator glyph between the two point counts comes from pair
                                // 32 of the pair table.
                                drawHeaderString(gc, 32);
                                drawCourtItem(gc, data[1], 60);
                                drawSprite(50, 12, 48);
                                drawSprite(50, 104, 48);
                                if (data[2] == 0) {
                                    drawSprite(50, 5, 48);
                                } else {
                                    drawSprite(49, 5, 48);
                                }
                                if (data[3] == 0) {
                                    drawSprite(50, 111, 48);
                                } else {
                                    drawSprite(49, 111, 48);
                                }
                            }
                            break;
                    }
                    // A black strip from y 119 to 129 trims the bottom of the play area above the
                    // soft-key labels.
                    setInk(0, 0, 0);
                    fillBox(0, 119, 119, 11);
                    // The pause panel is drawn last, over the court and the score panel.
                    if (pause) {
                        gc.setColor(253, 231, 104);
                        gc.fillRoundRect(10, 10, 100, 80, 3, 3);
                        gc.setColor(3, 148, 29);
                        gc.fillRoundRect(12, 12, 96, 76, 3, 3);

                        setInk(255, 245, 104);
                        gc.drawString("暂停", 60, 20, 17);
                        gc.drawString("左软键：继续", 60, 40, 17);
                        gc.drawString("右软键：标题", 60, 60, 17);
                    }
                    break;

                case 6:
                    state[1]++;

                case 7:
                    //帮助/关于
                    drawSprite(52, 0, 0);
                    drawSprite(53, 15, 50);
                    if (ml.count == 1) {
                        gc.setColor(253, 231, 104);
                        gc.fillRoundRect(6, 6, 108, 108, 3, 3);
                        gc.setColor(3, 148, 29);
                        gc.fillRoundRect(8, 8, 104, 104, 3, 3);
                        // The clip keeps scrolled lines inside the panel; it is widened again
                        // before the arrows are drawn.
                        gc.setClip(8, 10, 104, 102);
                        gc.setColor(255, 245, 104);
                        gc.drawString(help_lines[0], 60, 15 + help, 17);
                        // Help lines 1..46 are 15 px apart from y 38, shifted by the scroll.
                        for (int help_line = 1; help_line < 47; help_line++) {
                            gc.drawString(help_lines[help_line], 10, 23 + help_line * 15 + help, 20);
                        }
                        gc.setClip(0, 0, 128, 160);
                        // The down arrow shows until the last scroll step, and the up arrow once
                        // the text has scrolled.
                        if (help != -630) {
                            gc.setColor(255, 255, 255);
                            gc.drawLine(58, 115, 68, 115);
                            gc.drawLine(60, 116, 66, 116);
                            gc.drawLine(62, 117, 64, 117);
                        }
                        if (help != 0) {
                            gc.setColor(255, 255, 255);
                            gc.drawLine(58, 4, 68, 4);
                            gc.drawLine(60, 3, 66, 3);
                            gc.drawLine(62, 2, 64, 2);
                        }
                    } else if (ml.count == 3) {
                        gc.setColor(253, 231, 104);
                        gc.fillRoundRect(6, 6, 108, 108, 3, 3);
                        gc.setColor(3, 148, 29);
                        gc.fillRoundRect(8, 8, 104, 104, 3, 3);
                        gc.setClip(8, 10, 104, 102);
                        gc.setColor(255, 245, 104);
                        gc.drawString(about[0], 60, 15 + offset, 17);
                        for (int i = 1; i < about.length; i++) {
                            gc.drawString(about[i], 60, 23 + i * 15 + offset, 17);
                        }
                        gc.setClip(0, 0, 128, 160);
                        if (offset != -360) {
                            gc.setColor(255, 255, 255);
                            gc.drawLine(58, 115, 68, 115);
                            gc.drawLine(60, 116, 66, 116);
                            gc.drawLine(62, 117, 64, 117);
                        }
                        if (offset != 0) {
                            gc.setColor(255, 255, 255);
                            gc.drawLine(58, 4, 68, 4);
                            gc.drawLine(60, 3, 66, 3);
                            gc.drawLine(62, 2, 64, 2);
                        }
                    }

                    gc.setClip(0, 0, 128, 160);
                    gc.setColor(255, 255, 255);
                    gc.drawString("后退", 96, 130, 20);
                    break;

                case 8:
                    state[1]++;
                case 9:
                    //音乐设置界面
                    drawSprite(52, 0, 0);
                    gc.setColor(255, 255, 255);
                    gc.drawString("后退", 96, 130, 20);
                    drawSprite(53, 15, 50);
                    drawSprite(55, 15, 5);
                    drawSprite(56, 28, 93);
                    drawSprite(57, 88, 93);
                    gc.setColor(255, 245, 104);
                    drawText("总奖金", 43, 69);
                    // Same prize display as the menu; sub_ml's shown option takes the place of the
                    // menu item.
                    if (state[2] == 0) {
                        if (prize_total == 0) {
                            drawText("$ 0", 50, 84);
                        } else {
                            drawText("$ " + prize_total + "0000", 35, 84);
                        }
                    } else {
                        drawText(msg_sound, 32, 93);
                    }
                    gc.drawString(sub_ml.lines[sub_ml.count], 60, 90, 17);
                    gc.setColor(255, 255, 255);
                    drawText("(C) EXAMPLE", 40, 114);
                    break;
            }
        }

        // The exit page is drawn after any screen and covers it fully.
        if (exit_page) {
            setInk(0, 0, 0);
            fillBox(0, 0, 128, 160);
            drawSprite(52, 0, 0);
            gc.setColor(253, 231, 104);
            gc.fillRoundRect(6, 6, 108, 108, 3, 3);
            gc.setColor(3, 148, 29);
            gc.fillRoundRect(8, 8, 104, 104, 3, 3);
            gc.setColor(255, 255, 255);
            gc.drawString("更多精彩游戏", 64, 40, 17);
            gc.drawString("尽在游戏频道", 64, 60, 17);
            gc.setColor(255, 255, 255);
            gc.drawString(left_label, 1, 134, 20);
            gc.drawString(right_label, 125 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL).stringWidth(right_label) - 1, 134, 20);
        }
        // Cleared last, so run goes on only after the whole frame is drawn.
        display = false;
    }

    /**
     * Four sprites: upper halves 0 and 1, and lower halves 2/3 or 4/5 switching every two walk
     * steps.
     */
    private void drawPlayer(int dist_x, int y_pos) {
        int i = screen_x[0] + 60;
        byte k = player_position[1];
        drawSprite(0, i - 9, k);
        // dist_x pulls the right half 1 px in for depths under 65, and y_pos lifts the lower half
        // by 1 or 2 px at far depths.
        drawSprite(1, i - dist_x, k);
        drawSprite(2 + (player_position[7] & 2), i - 9, k + 14 - y_pos);
        drawSprite(3 + (player_position[7] & 2), i - dist_x, k + 14 - y_pos);
    }

    /**
     * Ball size 1..3 follows depth. The ground shadow shrinks one step per height band but never
     * below 1. Both are drawn as a plus shape with a black outline.
     */
    private void drawBall() {
        int bsize = 1;
        if (player_position[6] > 55) {
            bsize = 3;
        } else if (player_position[6] > 30) {
            bsize = 2;
        }

        int bsize2;
        if (player_position[5] > -20) {
            bsize2 = bsize;
        } else if (player_position[5] > -35) {
            bsize2 = bsize - 1;
        } else {
            bsize2 = bsize - 2;
        }
        if (bsize2 <= 0) {
            bsize2 = 1;
        }
        //影子
        setInk(0, 0, 0);
        // The shadow sits on the ground line at depth + 20 and the ball at depth + height + 20;
        // each is two crossed black boxes, with a yellow core over the ball. Example: depth 60 and
        // height -25 give ball size 3 and shadow size 2.
        fillBox(screen_x[2] - bsize2 / 2 - 1 + 60, player_position[6] - bsize2 / 2 + 20, bsize2 + 2, bsize2);
        fillBox(screen_x[2] - bsize2 / 2 + 60, player_position[6] - bsize2 / 2 - 1 + 20, bsize2, bsize2 + 2);
        fillBox(screen_x[2] - bsize / 2 - 1 + 60, player_position[6] + player_position[5] - bsize / 2 + 20, bsize + 2, bsize);
        fillBox(screen_x[2] - bsize / 2 + 60, player_position[6] + player_position[5] - bsize / 2 - 1 + 20, bsize, bsize + 2);
        setInk(255, 255, 0);
        fillBox(screen_x[2] - bsize / 2 + 60, player_position[6] + player_position[5] - bsize / 2 + 20, bsize, bsize);

        ball_drawn = true;
    }

    /**
     * Queues sound id `id` into se[2], but only when effects are on (se_on). A later call
     * before the hand-off in run replaces the earlier id.
     */
    private void queueSound(int id) {
        if (se_on) {
            while (handing_off) {
                sleep();
            }
            queueing = true;
            while (handing_off) {
                sleep();
            }
            // Ids queued in this class are 0 to 5; 127 is kept to mean none is pending.
            se[2] = (byte) id;
            queueing = false;
        }
    }

    /**
     * Record 1 of TennisData4 is 13 bytes: the flag byte (bit 0 bgm_flag, bit 1 se_on), the
     * prize total as an int, and a long timestamp. soundon is not stored.
     */
    private void loadRecords() {
        RecordStore recordstore = null;
        try {
            // Opened with create false, so a store that does not exist throws here.
            recordstore = RecordStore.openRecordStore("TennisData4", false);
            byte record[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
            // read() gives the flag byte as a value from 0 to 255.
            sound_flags = datainputstream.read(); //读取sound设置
            prize_total = datainputstream.readInt();
            time_stamp = datainputstream.readLong();
            datainputstream.close();
        }
        catch (Exception e) {
            // null means openRecordStore with create false failed, e.g. the store does not exist;
            // defaults are then written.
            if (recordstore == null) {
                bgm_flag = true;
                se_on = true;
                sound_flags = 3;
                prize_total = 0;
                time_stamp = System.currentTimeMillis();
                // saveRecords then creates the store and adds record 1 with these defaults. A
                // store that opens but fails later keeps whatever fields were already read.
                saveRecords();
            }
        }
    }

    /**
     * getNextRecordID() <= 1 means nothing has been added yet, so record 1 is created; later saves
     * overwrite it. Errors are ignored.
     */
    private void saveRecords() {
        // Flag byte: 1 for bgm_flag plus 2 for se_on, so both on gives 3.
        byte flags = 0;
        if (bgm_flag) {
            flags = 1;
        }
        if (se_on) {
            flags += 2;
        }
        try {
            // Same layout that loadRecords reads: one byte, one int, one long.
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.write(flags);
            dataoutputstream.writeInt(prize_total);
            dataoutputstream.writeLong(time_stamp);
            dataoutputstream.close();
            byte record[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore("TennisData4", true);
            if (recordstore.getNextRecordID() <= 1) {
                recordstore.addRecord(record, 0, record.length);
            } else {
                recordstore.setRecord(1, record, 0, record.length);
            }
            recordstore.closeRecordStore();
            System.gc();
        }
        catch (Exception exception) {
        }
    }

    /**
     * From index 84, glyphs holds (x, offset) byte pairs. k picks one; 32 reads glyphs[148] and
     * glyphs[149].
     */
    private void drawHeaderString(Graphics graphics, int k) {
        k = (k * 2) + 84;
        // k++ takes the x byte first and the pattern offset from the next index.
        drawPattern(glyphs[k++], glyphs[k]);
    }

    //按header_p.dat中的点阵绘制
    private void drawPattern(int pos_x, int ofs) {
        // A glyph is 3 bytes from glyphs[ofs]. Each byte draws two rows of four 3x3 dots: the high
        // nibble is the upper row, and bits 0 and 4 are the rightmost column.
        for (int i2 = 0; i2 < 3; i2++) {
            byte u = glyphs[ofs + i2];
            for (int s = 0; s < 4; s++) {
                if ((u & 1 << s) != 0) {
                    // Example: bit 0 of the first byte fills a dot at x 12 + pos_x + 12, y 19, and
                    // bit 4 fills one at the same x and y 15.
                    fillBox(12 + pos_x + (3 - s) * 4, 15 + (i2 * 2 + 1) * 4, 3, 3);
                }
                if ((u & 1 << s + 4) != 0) {
                    fillBox(12 + pos_x + (3 - s) * 4, 15 + (i2 * 2 + 0) * 4, 3, 3);
                }
            }
        }
    }

    /**
     * s is a point count 0..4; 5 never gets here because data[4] is set first, and 3-3 shows
     * deuce. s1 is the x offset of the two-glyph group, and counts 0, 2 and 3 reuse case 9 for
     * their second glyph.
     */
    private void drawCourtItem(Graphics graphics, int s, int s1) {
        switch (s) {
            case 0:
                // Each count draws its first glyph at s1 and its second 20 px to the right.
                drawPattern(s1, 0);
                drawCourtItem(graphics, 9, s1);
                return;

            case 1:
                drawPattern(s1, 3);
                drawPattern(s1 + 20, 15);
                return;

            case 2:
                drawPattern(s1, 9);
                drawCourtItem(graphics, 9, s1);
                return;

            case 3:
                drawPattern(s1, 12);
                drawCourtItem(graphics, 9, s1);
                return;

            case 4:
                drawPattern(s1, 18);
                drawPattern(s1 + 20, 63);
                return;

            case 9:
                // Case 9 draws only a second glyph, taken from offset 0 like the first glyph of
                // count 0.
                drawPattern(s1 + 20, 0);
                break;
        }
    }

    private final void outlineRect(int x, int y, int w, int h) {
        gc.drawRect(x, y, w, h);
    }

    private final void fillBox(int x, int y, int w, int h) {
        gc.fillRect(x, y, w, h);
    }

    /**
     * Draws images[index] with its top-left corner at (x, y); index is a position in img.
     */
    private final void drawSprite(int index, int x, int y) {
        gc.drawImage(images[index], x, y, 20);
    }

    /**
     * Callers pass a baseline y, converted here for a TOP|LEFT anchor.
     */
    private final void drawText(String s, int x, int y) {
        // Example: with a baseline position of 10, y 64 becomes 55.
        y = y - fnt.getBaselinePosition() + 1;
        gc.drawString(s, x, y, 20);
    }

    private final void setInk(int r, int g, int b) {
        gc.setColor(r, g, b);
    }

    private void drawError(Graphics g1) {
        // Codes 1 and 5 draw fixed messages and any other code draws messages; paint calls this
        // only for codes above 0.
        switch (exit_code) {
            case 1:
                BaseCanvas.drawMessage(g1, "\ufffd\u0290M\ufffd\ufffd");
                break;

            case 5:
                BaseCanvas.drawMessage(g1,
                        "\ufffd\u0290M\ufffd\u024e\ufffd\ufffds\ufffd\ufffd\ufffd\u0702\ufffd,\ufffd\ufffd\ufffdB,\ufffd[\ufffd\ufffd\ufffd\u0310\u0752\ufffd\ufffdm\ufffdF,\ufffd\ufffd\ufffd\u0109\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdB,");
                break;

            default:
                if (messages != null) {
                    BaseCanvas.drawMessage(g1, messages);
                }
                break;
        }
        System.gc();
    }

    /**
     * Returns a realized Player, or null if the resource or format fails.
     */
    private Player createPlayer(String filename, String ptype) {
        Player player = null;
        try {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(filename));
            player = Manager.createPlayer(datainputstream, ptype);
            player.realize();
        } catch (Exception exception) {
            System.out.println(exception + filename);
        }
        return player;
    }

    /**
     * Plays song_filenames[song_id] once. The old reference is dropped without being closed, so
     * callers run stopMusic first. With soundon false no player is made and nothing plays.
     */
    private void musicStart() {
        try {
            // The old reference is dropped and memory collected before the next MIDI player is
            // made.
            player = null;
            System.gc();
            if (soundon) {
                player = createPlayer(song_filenames[song_id], "audio/midi");
                player.setLoopCount(1);
            }
            player.start();
        } catch (Exception exception) {
        }
    }

    /**
     * Stops, closes and drops the shared player; does nothing if none exists.
     */
    private static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
                // A closed player cannot be used again, so the reference is cleared right after.
                player.close();
            } catch (Exception e) {
            }
            player = null;
            System.gc();
        }
    }
}
