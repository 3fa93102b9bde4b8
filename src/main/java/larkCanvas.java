/*
 * Runs a falling-pair puzzle game on a MIDP GameCanvas from its own thread: run() loads images,
 * fonts and the board layout, then repeats calccount() and paintscr() about every 100 ms. The
 * phase field selects demo (0), play (2) or game over (10). During play, panelphase steps from a
 * falling pair (1) through gravity (2) and burning (3), and back. Each board cell is an int
 * holding a colour in the low nibble, burn progress in bits 4-7, an ignite or burn state in bits
 * 16-19 and a glow counter in bits 20-23. An animated character, chosen by calclarkimage and
 * startlarkimage, reacts to chains, stack height and game over.
 */
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implements Runnable so the owner can start run() on a thread; keyPressed, calccount and
 * startlark are synchronized on this canvas, so a key press and a game tick never run at the same
 * time.
 */
class larkCanvas extends GameCanvas implements Runnable {
    //メンバ変数の追加--------------------------------------------
    private Random random = new Random();
    private int gwid,ghei;         // 画面サイズ
    private int point;             // 得点 PTS
    private int hiscore;		   // ハイスコア
    private int phase;             // ゲーム状態 0=デモ, 2=ゲーム中, 10=ゲームオーバー
    // オブジェクト クラス参照
    private Font fontLargeBold,fontMedium,fontSmall;
    private int largeFontWidth, largeFontHeight, mediumFontWidth, mediumFontHeight, smallFontWidth, smallFontHeight;
    int dataver=5;
    //タイマー
    Date watch;
    long nowtime;              //　実時間
    long lasttime;
    boolean running;      //　スレッド実行状態
    // メイン Game用設定
    int xnum,ynum;        //パネル数
    int csize;            //パネルの一辺の大きさ
    int viewx,viewy;      //表示画面の左下座標
    int larkviews;        //少女/背景画像の幅
    int polewid;          // 柱の幅
    int nextnum;          //ネクストの個数
    /**
     * 1 = pair falling under player control, 2 = gravity settling one row per tick, 3 = burning
     * cells advancing; set by putnext, movenext and calccount.
     */
    int panelphase;       //各調節状態
    int rensa;            //連鎖段数
    /**
     * Has ynum+1 rows, so row ynum, where new pairs appear, is inside the grid; in the demo,
     * columns 0-2 are reused as image index, x and y for twelve scrolling sprites.
     */
    int[][] panels;       //パネル [x][y] x is left-right,y is bottom-top
    /**
     * Queue of pairs: entry 0 is the falling pair, and entries 1 to nextnum-1 are the preview.
     * Half [0] is the pivot at nextx,nexty, and half [1] sits on the side given by nextdir.
     */
    int[][] nextpanels;   //次に出るパネル
    int nextx,nexty;      // 落下中パネルの座標
    /**
     * 1 = second half above the pivot, 2 = below, 3 = left, 4 = right.
     */
    int nextdir;          // 落下中パネルの向き
    int dropcount;        //落下カウント
    /**
     * Ticks between automatic drops; starts at 20, which is 2 s at 10 frames per second, and falls
     * by one every five placed pairs down to 1.
     */
    int dropmax;          //落下間隔
    int dropnum;          //落下処理回数
    /**
     * Time of the last key press event; held keys auto-repeat through getKeyStates only once 300
     * ms have passed since it.
     */
    long keyintime;       //キー操作最終入力時間
    //画像処理の追加----------------------------------------------
    int imgnum;             // イメージ数
    /**
     * Digit images start here, so img[9] to img[18] show the digits 0 to 9.
     */
    int indexnum;           // 数字イメージの番号
    int imgget;             // イメージ読み込み数
    /**
     * Set to imgnum only after every image has loaded; while it is 0, paintscr draws just the
     * background.
     */
    int imginit;            // イメージ読み込み完了フラグ
    Image img[];            // ゲームイメージ
    int sndnum;             // サウンド数
    int sound,soundplay,soundnext; // サウンド管理
    int putsound;           // パネルを地面に置く音
    /**
     * While positive, paintscr shows the sound on/off note and lowers this by one per frame.
     */
    int soundview;
    /**
     * Colour code read by drawsstr; callers set it just before each call.
     */
    int sstrcol = 0;
    
    /**
     * Slide position shared by the phase 0 banner (x) and the phase 10 game-over banner (y).
     */
    int democt;
    int imgtype;            // 少女とか, 0=gather,1=dance,2=dancecomp,3=sleep,4=rensa,5=gameover,6=warning
    /**
     * Index of the first image of the current animation; the frame shown is imginx plus an offset
     * derived from imgct.
     */
    int imginx;
    int imgx, imgy;
    /**
     * Tick within the current cycle, and the number of frames per cycle for the current animation
     * type.
     */
    int imgct, imgctmax;
    /**
     * Cycles played so far and cycles to play before calclarkimage picks a new animation.
     */
    int imgact, imgactmax;
    /**
     * Animation type and cycle count queued by startlarkimage when it is called with nextimgmax 0;
     * -1 means nothing is queued.
     */
    int nextimg, nextimgact;
    /**
     * Position, remaining ticks and colour code of the floating note drawn during animation type
     * 2.
     */
    int onpx, onpy, onpct,onpcol; //音符用
    //----------------------------------------------------------
    int ver=1;
    
    //コンストラクタ
    larkCanvas() {
        // Passing false keeps key events flowing to keyPressed, so a single press moves the pair
        // at once, while getKeyStates in calccount supplies the held-key repeat.
        super( false );         // キーをオリジナルで処理
    }
    
    //スレッド処理 タイマー処理など ///////////////////////////////////////////
    public void run() {
        long lastTime = 0;
        // One GameCanvas off-screen Graphics is reused for every frame, and flushGraphics in
        // paintscr shows it.
        Graphics g = getGraphics();
        // 画面サイズを取得
        gwid = getWidth();
        ghei = getHeight();
        
        // イメージ用変数の初期化--------
        imginit = 0;
        imgget = 0;
        // 56 images are used: 0-8 panels, 9-18 digits, 19-53 character frames, 54 the demo banner
        // and 55 the game-over banner.
        imgnum = 56;
        indexnum = 9;
        img = new Image[imgnum];
        imgact = 0;
        // サウンド用変数の初期化------
        sound = 0;
        sndnum = 8;
        soundview = 0;
        //ここまで---------------------
        loadimage();
        
        // スレッド変数の初期化
        running = true;
        nowtime = lasttime = gettime();
        
        // データ初期化
        fontLargeBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontMedium= Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontSmall= Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFontHeight = fontLargeBold.getHeight();
        largeFontWidth = fontLargeBold.stringWidth("0");
        mediumFontHeight = fontMedium.getHeight();
        mediumFontWidth = fontMedium.stringWidth("0");
        smallFontHeight = fontSmall.getHeight();
        smallFontWidth = fontMedium.stringWidth("0");
        gwid = getWidth();
        ghei = getHeight();
        
        phase=0;          // ゲーム状態

        //ハイスコア
        hiscore=-1;

        // データ初期化
        xnum=8;		// パネル数
        ynum=12;	// パネル数
        nextnum=10; //ネクストのブロック数
        csize=16;   //パネルの一辺の大きさ 
        larkviews=80;     //少女画像の表示幅
        polewid=6;		//柱の幅
        // Centres the well, its two poles and the side column horizontally, and gives the well's
        // left edge; e.g. gwid 240 gives ((240-128)-80-12)/2+6 = 16.
        viewx=((gwid-csize*xnum) - larkviews - polewid*2)/2+polewid; //表示画面の左端座標
        // Centres ynum+1 rows plus the pole base vertically, and gives the well's bottom edge;
        // e.g. ghei 320 gives (320-208-6)/2+208 = 261.
        viewy=(ghei-csize*(ynum+1)-polewid)/2+csize*(ynum+1); //表示画面の下端座標
        panels = new int[xnum][ynum+1]; //パネル
        nextpanels = new int[nextnum][2];
        
        //デモ初期化
        initdemo();
        
        loadsp();
        
        //メインループ
        while (running) {
            // 1s=.1000, 画面描画 0.1s-->10FPS
            calccount();
            // State is updated before drawing, so each frame shows the state after this tick.
            paintscr(g);
            while( System.currentTimeMillis() < lastTime+100L ) ;
            lastTime = System.currentTimeMillis();
        }
    }
    
    //ゲーム初期化 メインの前 --------------------------------
    public void startinit() {
        // 変数
        point = 0;        // 得点
        rensa = 1;        // 連鎖数
        dropnum = 0;  // パネル落下回数
        keyintime = 0;
        dropmax = 20;  //最初の落下間隔
        dropcount = 20;  //最初の落下間隔
        //イメージ
        if(phase==2) {
            // Only in play; initdemo calls this with phase 0, so the demo keeps its own animation.
            startlarkimage(4,3,1);
        }
        // パネル情報初期化
        initpanels();
        // 新パネル生成
        putnext();
        // 次フェイズ処理
        nextimgact=-1;
        // Clears any animation left queued from an earlier game.
        nextimg=-1;
    }
    
    void stageinit() {
    }
    
    public long gettime() {
        return System.currentTimeMillis();
    }
    
    /////////////////////////////////////////////////////
    // パネル関係処理 追加
    // 1st dimension: left-right 2nd dimension: bottom-top
    /////////////////////////////////////////////////////
    
    private void initpanels() {
        int i,j;
        for (i=0;i<xnum;i++) {
            for (j=0;j<(ynum+1);j++) {
                panels[i][j] = 0;
            }
        }
        for (i=0;i<nextnum;i++) {
            setpanels(i);       // ネクスト作成
        }
    }
    
    private int getnewpanel() {
        int pn;
        // Colour 1 to 4. Colour 1 is the plain kind that catches fire on contact, and colours 2 to
        // 4 form three-colour lines. About 5% of colour 2-4 panels also get a glow value of 1-8 in
        // bits 20-23. onepanelflash cycles that value each tick, and checkfire burns every panel
        // of that colour when such a panel ignites.
        pn = getrandom(4)+1;//1-4
        
        // ヨーシ パネルが光る
        if (pn>1 && getrandom(100)<5) {
            //ヨーシ!!
            pn+=((getrandom(8)+1) << 20);
        }
        return pn;
    }
    
    // 次落ちる num番目パネル生成
    private void setpanels(int num) {
        nextpanels[num][0] = getnewpanel();
        nextpanels[num][1] = getnewpanel();
    }
    
    private void putnext() {
        // The pivot starts at column xnum/2-1 (3 for 8 columns) in the top row ynum, with the
        // second half to its right, so the pair covers columns 3 and 4.
        nextx = xnum / 2 -1;
        nexty = ynum;
        nextdir = 4; //右向き
        panelphase=1;
        // Each new pair resets the chain multiplier used in scoring.
        rensa = 1;  // 連鎖数
    }
    
    private void nextpanel() {
        int i;
        // Shifts the queue forward so the first preview pair becomes entry 0, the falling pair,
        // and a fresh pair fills the last slot.
        for (i=0;i<(nextnum-1);i++) {
            //ネクスト移動
            nextpanels[i][0] = nextpanels[i+1][0];
            nextpanels[i][1] = nextpanels[i+1][1];
        }
        // 最終段作成。
        setpanels(nextnum-1);
        //落下間隔調整
        dropnum++;
        // Every fifth placed pair makes dropping one tick faster; e.g. after 95 pairs dropmax has
        // gone from 20 to 1, and it stays there.
        if (dropnum >= 5) {
            dropnum = 0;
            if (dropmax > 1) {
                dropmax--;
            }
        }
    }
    
    // 有る座標にパネルを表示
    private void drawpanel(Graphics g,int bx,int by,int pn) {
        // An empty cell gives -1 here and is skipped by the range check below.
        int idx = (pn&0x0F) - 1; // 色情報
        // For burning cells, colours 2-4 past their first burn tick use image 8 with a one-pixel
        // random shake; other burning cells use the fire image colour+3 (4-7).
        if ((pn & 0x000F0000) == 0x00040000) {
            // 炎を出す
            if ((pn & 0x00F0) > 0 && idx > 0) {
                idx = 8; //seikei
                bx += (-1+getrandom(3));
                by += (-1+getrandom(3));
            } else {
                idx += 4; //fire
            }
        } else if ((pn & 0x00F00000) != 0) {
            // くり-む 残っている部分
            if (((pn & 0x00F00000)>>20) > 6) {
                idx += 4; //kage
            }
        }
        if (idx < 0 || idx > 8) return;
        //パネルの表示--------------------------
        g.drawImage(img[idx], bx, by, Graphics.LEFT+Graphics.TOP);
    }
    
    //パネルをランダム生成する
    private void setrndpanels() {
        // Fills the whole grid, including the top row, with plain colours 1-4.
        int i,j;
        for (i=0;i<xnum;i++) {
            for (j=0;j<(ynum+1);j++) {
                panels[i][j] = getrandom(4)+1;
            }
        }
    }
    
    //画面最大のパネルの高さを取得
    int getmaxpanelhei() {
        int i,j;
        int maxy=0;
        
        // Scans each column from the top row down to its first occupied cell and keeps the highest
        // row index; returns 0 both for an empty board and when only row 0 is used.
        for (i=0;i<xnum;i++) {
            j=ynum;
            while(j>=0) {
                if (panels[i][j]<=0) {
                    j--;
                } else {
                    if (maxy < j) {
                        maxy = j;
                    }
                    break;
                }
            }
        }
        return maxy;
    }
    
    //光っているパネルによる色替え処理(0.1S単位)
    private int onepanelflash(int pn) {
        // The glow in bits 20-23 steps 1,2,…,8 and then wraps to 1; a panel without glow is
        // returned unchanged.
        int glow=pn & 0x00F00000;
        if (glow!=0) {
            glow=(glow >> 20)+1;
            if (glow > 8) {
                glow = 1;
            }
            // Clears only the glow nibble, keeping the colour, burn progress and state bits.
            pn = (pn & 0xFF0FFFFF) | (glow << 20);
        }
        return pn;
    }
    
    // 全パネルの点滅効果 10FPS 0.1sec
    private void panelsflash() {
        int i,j;
        for (i=0;i<xnum;i++) {
            for (j=0;j<(ynum+1);j++) {
                if (panels[i][j]!=0) {
                    panels[i][j] = onepanelflash(panels[i][j]);
                }
            }
        }
        // Preview and falling pairs advance too, so their glow animates before they land.
        for (i=0;i<nextnum;i++) {
            nextpanels[i][0] = onepanelflash(nextpanels[i][0]);
            nextpanels[i][1] = onepanelflash(nextpanels[i][1]);
        }
    }
    
    // 次のぱねる移動処理  L=3 R=4 B=2
    private void movenext(int dir) {
        // bl is set when a downward step is blocked, which locks the pair into the grid.
        boolean bl = false;

        // Left move: if the second half is on the left, only the cell two columns left must be
        // free. Otherwise the pivot's left neighbour must be free and, for a vertical pair, also
        // the cell beside the second half.
        if (dir==3) {
            //内側?
            if (nextdir==3) {
                if (nextx <= 1) {
                    return;
                }
                if (panels[nextx-2][nexty]!=0) {
                    return;
                }
            } else {
                //端？
                if(nextx <= 0) {
                    return;
                }
                //よこ？
                if (panels[nextx-1][nexty]!=0) {
                    return;
                }
                //キワ down or up?
                if (nextdir==1) {
                    if (panels[nextx-1][nexty+1]!=0) {
                        return;
                    }
                } else if (nextdir==2) {
                    if (panels[nextx-1][nexty-1]!=0) {
                        return;
                    }
                }
            }
            nextx--;
        } else if (dir==4) {
            // Right move mirrors the left case, using columns +1 and +2 and the right edge xnum-1.
            if (nextdir ==4) {
                if (nextx >= (xnum-2)) {
                    return;
                }
                if (panels[nextx+2][nexty]!=0) {
                    return;
                }
            } else {
                if (nextx >= (xnum-1)) {
                    return;
                }
                if (panels[nextx+1][nexty]!=0) {
                    return;
                }
                if (nextdir==1) {
                    if (panels[nextx+1][nexty+1]!=0) {
                        return;
                    }
                } else if (nextdir==2) {
                    if (panels[nextx+1][nexty-1]!=0) {
                        return;
                    }
                }
            }
            nextx++;
        } else if (dir==2) {
            // Down move: with the second half below, the cell two rows down must be free.
            // Otherwise the cell under the pivot must be free and, for a horizontal pair, also the
            // cell under the second half.
            if (nextdir ==2) {
                if (nexty <= 1) {
                    bl = true;
                } else if (panels[nextx][nexty-2]!=0) {
                    bl = true;
                }
            } else {
                if (nexty <= 0) {
                    bl = true;
                } else if (panels[nextx][nexty-1]!=0) {
                    bl = true;
                } else {
                    //斜め下？
                    if (nextdir==3) {
                        if (panels[nextx-1][nexty-1]!=0) {
                            bl=true;
                        }
                    } else if (nextdir==4) {
                        if (panels[nextx+1][nexty-1]!=0) {
                            bl=true;
                        }
                    }
                }
            }
            // A free step moves down one row. A blocked one writes both halves into the grid and
            // hands over to gravity (panelphase 2), which also lets a half resting over a gap fall
            // on its own.
            if (bl==false) {
                nexty--;
            } else {
                // 置く処理 やっとこさ
                panels[nextx][nexty] = nextpanels[0][0];
                switch (nextdir) {
                    case 1: panels[nextx][nexty+1] = nextpanels[0][1]; break;
                    case 2: panels[nextx][nexty-1] = nextpanels[0][1]; break;
                    case 3: panels[nextx-1][nexty] = nextpanels[0][1]; break;
                    case 4: panels[nextx+1][nexty] = nextpanels[0][1]; break;
                }
                panelphase=2;
            }
        }
    }

    //位置の調整 -1: 時計回り 1: 反時計回り 
    private void checkturn(int dir) {
        int tmpdir;
        tmpdir=nextdir;
        // Counterclockwise turns up to left, left to down, down to right and right to up; the
        // clockwise table runs the other way.
        if (dir>0) {
            //反時計回り
            switch (nextdir) {
                case 1: tmpdir=3; break;  //上
                case 2: tmpdir=4; break;  //下
                case 3: tmpdir=2; break;  //左
                case 4: tmpdir=1; break; //右
            }
        } else {
            //時計回り
            switch (nextdir) {
                case 1: tmpdir=4; break;  //上
                case 2: tmpdir=3; break;  //下
                case 3: tmpdir=1; break;  //左
                case 4: tmpdir=2; break; //右
            }
        }
        // The turn is kept only if the new cell for the second half is inside the grid and empty;
        // otherwise nextdir stays as it was, and nothing shifts to make room.
        switch (tmpdir) {
            case 1: if (nexty < ynum && panels[nextx][nexty+1]==0) {nextdir=tmpdir;} break;  //上
            case 2: if (nexty > 0 && panels[nextx][nexty-1]==0) {nextdir=tmpdir;}break;     //下
            case 3: if (nextx > 0 && panels[nextx-1][nexty]==0) {nextdir=tmpdir;}break;      //左
            case 4: if (nextx < (xnum-1) && panels[nextx+1][nexty]==0) {nextdir=tmpdir;}break; //右
        }
    }
    
    // 0.1s毎のカウント処理
    public synchronized void calccount() {
        int keyst,movedir=0;
        
        //オープニング
        if (phase==0) {
            // The character animation advances every tick in every phase.
            calclarkimage();
            //ゲーム本番タイトル表示
            if (imgtype==0) {
                // The banner slides right 5 pixels per tick from democt -260 and stops at
                // (gwid-232)/2, e.g. 4 on a 240-pixel screen; the banner and demo sprites move
                // only while animation type 0 plays.
                if (democt < (gwid-232)/2) {
                    democt+=5;
                } else {
                    democt = (gwid-232)/2;
                }
                //demo
                calcdemo();
            }
        } else if(phase==2) {
            calclarkimage();
            //phase 1: 新規パネルが落下中
            if (panelphase==1) {
                // キー処理
                keyst = getKeyStates();
                if ((keyst & GameCanvas.DOWN_PRESSED) != 0) {
                    movedir = Canvas.DOWN;
                } else if ((keyst & GameCanvas.LEFT_PRESSED) != 0) {
                    movedir = Canvas.LEFT;
                } else if ((keyst & GameCanvas.RIGHT_PRESSED) != 0) {
                    movedir = Canvas.RIGHT;
                }
                if (movedir!=0) {
                    // Held keys repeat once per tick, but only 300 ms after the last key press
                    // event, which has already moved the pair once.
                    if ((gettime()-keyintime) >= 300) {
                        keyinmove(movedir);
                    }
                }
                // Automatic drop: every dropmax ticks the pair steps down, and a blocked step
                // locks it in place.
                dropcount--;
                if (dropcount <= 0) {
                    movenext(2);
                    dropcount=dropmax;
                }
            }
            // phase 2: ぱねるの落下処理
            else if (panelphase==2) {
                int cnt,i,j;
                cnt=0;
                for (i=0;i<xnum;i++) {
                    for (j=0;j<ynum;j++) {
                        // Clears the state and burn-progress bits before moving, keeping only
                        // colour and glow, so no burn marks carry into the next checkfire.
                        panels[i][j] &= 0x00f0000f;
                        // Scanning upward, a cell moved into a gap leaves its old cell empty, so
                        // the cell above it moves next; a whole stack above a gap therefore drops
                        // one row per tick.
                        if (panels[i][j]==0 && panels[i][j+1]!=0) {
                            panels[i][j]=panels[i][j+1];
                            panels[i][j+1]=0;
                            cnt++;
                        }
                    }
                }
                // No cell moved, so the board has settled and is checked for ignitions.
                if (cnt==0) {
                    //phase 3: confirm and rensa
                    if(checkfire()==0) {
                        nextpanel(); //next panel setting
                        putnext();   //new place&dir setting
                        // The game is over when any column reaches the top row ynum, where new
                        // pairs appear; a stack above row 8 shows the warning animation instead.
                        int maxhei=getmaxpanelhei();
                        if (maxhei >= ynum) {
                            phase=10; //gameover
                            democt=-50;
                            startlarkimage(5,2,1);
                            playsound(3);
                        } else if (maxhei > 8) {
                            startlarkimage(6,2,1);//unmeki
                            if (soundplay != 2) playsound(2);
                        } else if (soundplay > 1) {
                            playsound(1);       //dosu
                        }
                    } else {
                        // checkfire found ignitions and has already made those cells burn; phase 3
                        // now advances them.
                        panelphase=3; //gen-ji
                    }
                }
            }
            // phase 3: pannel gen-ji process
            else if (panelphase==3) {
                int cnt,i,j;
                int pm;
                cnt=0;
                boolean flag = false;
                for (i=0;i<xnum;i++) {
                    for (j=0;j<ynum;j++) {
                        // Only burning cells (state 4 in bits 16-19) advance; burn progress sits
                        // in bits 4-7.
                        if ((panels[i][j] & 0x000F0000) != 0x00040000) {
                            continue;
                        }
                        pm=(panels[i][j] & 0x00F0)>>4;
                        // When any cell reaches progress 2, checkfire runs again, so fire can
                        // spread to colour-1 neighbours and to new lines mid-burn.
                        if (pm==2) {
                            flag=true;
                        }
                        pm++;
                        // A cell is removed on its fifth burn tick, when progress would go from 4
                        // to 5.
                        if (pm >= 5) {
                            panels[i][j]=0; //happa syoukiene ice lakune
                        } else {
                            panels[i][j] = (panels[i][j] & ~0x00F0) | (pm << 4);
                            cnt++;
                        }
                    }
                }
                if (flag == true) {
                    checkfire(); //point reiterated
                }
                // Once every burning cell is gone, gravity runs again; the next settle calls
                // checkfire with rensa already raised, which gives chain scoring.
                if (cnt==0) {
                    panelphase=2; //fall down
                }
            }
            // Glow advances once per tick during play, whatever panelphase is.
            panelsflash();
        } else if(phase==10) {
            calclarkimage();
            panelsflash();
            // The game-over banner slides down 10 pixels per tick from -50 and stops at ghei/2-20.
            if (democt < ghei/2-20) {
                democt+=10;
                } else {
                democt=ghei/2-20;
            }
        }
    }
    
    // 同じ種類のパネルかチェック
    private int checktouchfire(int tx,int ty,int ktyp) {
        // Checks the neighbour (tx,ty) of a source. A burning source (ktyp 2) ignites a plain
        // colour-1 neighbour and returns at once. Otherwise every straight line of three through
        // (tx,ty) is tested.
        int cnt=0;
        // Comparing exactly with 1 means only a colour-1 panel with no glow, burn or state bits
        // can ignite; it gets state 2 and scores 10 times rensa.
        if(ktyp==2 && panels[tx][ty]==1) {
            panels[tx][ty] |= 0x00020000;
            point+=(10*rensa); //炎の得点
            return 1;
        }
        // Tests six windows of three containing (tx,ty): centred horizontally, centred vertically,
        // and with (tx,ty) at either end of a vertical or horizontal line. Each edge test keeps
        // the window inside the grid.
        if(tx>0 && tx<(xnum-1)){
            cnt+=checkpanelset(tx-1,ty,tx,ty,tx+1,ty);
        }
        if(ty>0 && ty<ynum){
            cnt+=checkpanelset(tx,ty-1,tx,ty,tx,ty+1);
        }
        if(ty<(ynum-1)) {
            cnt+=checkpanelset(tx,ty+2,tx,ty+1,tx,ty);
        }
        if(ty>1) {
            cnt+=checkpanelset(tx,ty-2,tx,ty-1,tx,ty);
        }
        if(tx>1) {
            cnt+=checkpanelset(tx-2,ty,tx-1,ty,tx,ty);
        }
        if(tx<(xnum-2)) {
            cnt+=checkpanelset(tx,ty,tx+1,ty,tx+2,ty);
        }
        // Each line found scores 100 times rensa; e.g. two lines at rensa 2 add 2*100*2 = 400.
        point+=(cnt*100*rensa);
        return cnt;
    }
    
    // panel confirmation からの火事チェック panels[][]を全数調べ炎を置くか処理
    private int checkfire() {
        int i,j,k,l;
        int sndno=-1;
        int iscnt=0;
        int ktyp,cnt;
      // Sources are plain colour-1 panels (ktyp 1) and burning panels (ktyp 2); checktouchfire
      // tests each of their four neighbours.
      for (i=0;i<xnum;i++) {
          for (j=0;j<(ynum+1);j++) {
              ktyp=0;
              if (panels[i][j]==1) {
                  ktyp=1;
              } else if((panels[i][j] & 0x000F0000) == 0x00040000) {
                  ktyp=2;
              }
              if (ktyp > 0) {
                  cnt=0;
                  if (i>0) {
                      cnt+=checktouchfire(i-1,j,ktyp);
                  }
                  if (i<(xnum-1)) {
                      cnt+=checktouchfire(i+1,j,ktyp);
                  }
                  if (j>0) {
                      cnt+=checktouchfire(i,j-1,ktyp);
                  }
                  if (j<ynum) {
                      cnt+=checktouchfire(i,j+1,ktyp);
                  }
                  // A colour-1 source that touched at least one line starts burning at once.
                  if (cnt > 0 && (ktyp==1)) {
                      panels[i][j] |= 0x00040000;
                  }
                  iscnt+=cnt;
              }
          }
        }
      // Any ignition plays the chain animation for rensa cycles with sound 6 after the first step
      // since landing; otherwise it plays animation 3 with sound 5.
      if (iscnt > 0) {
          if (rensa > 1) {
              startlarkimage(4,rensa,1);
              sndno=6;
          } else {
              startlarkimage(3,2,1);
              sndno=5;
          }
          for (i=0;i<xnum;i++) {
              for (j=0;j<(ynum+1);j++) {
                  // Turns every state-2 mark from this pass into state 4, burning.
                  if ((panels[i][j] & 0x000F0000) == 0x00020000) {
                      panels[i][j]&=~0x000F0000; //火の消し処理
                      panels[i][j]|=0x00040000; //火おいたぞ！
                      //同時に消えるぞ
                      if (((panels[i][j] & 0x00F00000)!=0) && ((panels[i][j]&0x0F)>1)) {
                          for (k=0;k<xnum;k++) {
                              for (l=0;l<(ynum+1);l++) {
                                  if ((panels[i][j]&0x0F)==(panels[k][l]&0x0F)) {
                                      panels[k][l]&=~0x000F0000;
                                      panels[k][l] |= 0x00040000;
                                      point+=(10*rensa); //炎の得点
                                  }
                              }
                          }
                          sndno=7;
                      }
                  }
              }
          }
          // Raised once per call that found anything, including the mid-burn calls from phase 3,
          // so later steps in the same turn score higher.
          rensa++;
      }
      if (sndno > 0) {
          playsound(sndno);
      }
      return iscnt;
    }
    
    // 一つのブロックの通過処理
    private int checkonepanel(int tx,int ty,int i) {
        // Out-of-range and burning cells add nothing. Colours 2, 3 and 4 set bits 1, 2 and 4, so
        // three cells reach 7 only when they hold one of each; colour 1 and empty cells add
        // nothing.
        if (tx < 0 || tx >= xnum) return i;
        if (ty < 0 || ty > ynum) return i;
        if ((panels[tx][ty] & 0x000F0000) == 0x00040000) return i;
        switch (panels[tx][ty]&0x0F) {
            case 2:
                //青
                i|=1;
                break;
            case 3:
                //赤
                i|=2;
                break;
            case 4:
                //緑
                i|=4;
                break;
        }
        return i;
    }
    // 3つのパネルをチェック
    private int checkpanelset(int ax,int ay,int bx,int by,int cx,int cy) {
        int i;
        i=checkonepanel(ax,ay,0);
        i=checkonepanel(bx,by,i);
        i=checkonepanel(cx,cy,i);
        // E.g. colours 3, 2, 4 give 2|1|4 = 7, and all three get the ignite mark; colours 2, 2, 4
        // give 5, and nothing happens.
        if(i==7) {
            //火事だぞ!
            panels[ax][ay] |= 0x00020000;
            panels[bx][by] |= 0x00020000;
            panels[cx][cy] |= 0x00020000;
            return 1;
        }
        return 0;
    }

    // デモ用処理
    void calcdemo() {
        int i;
        // Each sprite moves right 4 pixels per tick, or 2 for image 8.
        for (i=0;i<ynum;i++) {
            if (panels[0][i]==8) {
                panels[1][i]+=2; //fire
            } else {
                panels[1][i]+=4;
            }
            // Past the right edge, a sprite restarts 16 to 79 pixels left of the screen. One time
            // in ten it returns as image 8 at a height of ghei/3 minus up to ghei/4; otherwise it
            // is a random panel image 0-3 on the ground line viewy-4-csize.
            if (panels[1][i]>=gwid+csize) {
                if (getrandom(100)<10) {
                    //fire
                    panels[0][i]=8;
                    panels[2][i]=ghei/3-getrandom(ghei/4);
                } else {
                    panels[0][i]=getrandom(4);
                    panels[2][i]=viewy-4-csize;
                }
                panels[1][i]=-1*getrandom(csize*4)-csize;
            }
        }
    }
    //initdemo
    void initdemo() {
            // phase is set to 0 before startinit so no play animation starts, and startinit clears
            // panels before the demo data is written into it.
            phase=0;
            startinit();
            startlarkimage(1,4,1);
            democt=-260;
            int i;
            for (i=0;i<ynum;i++) {
                // Sprites start spread from x -64 to gwid-1 on the ground line.
                panels[0][i]=getrandom(4);
                panels[1][i]=getrandom(gwid+csize*4)-csize*4;
                panels[2][i]=viewy-4-csize;
            }
    }
    
    // アプリ終了
    public void exitappli() {
        //ゲーム数据保存
        savesp();
        // The loop in run ends after the frame in progress.
        running = false;
    }
    
    // 画像読み込み
    private void loadimage() {
        int i;
        try {
            // Loads /d0.gif to /d55.gif; a failure stops loading the rest and leaves imginit 0.
            for (i=0;i<imgnum;i++) {
                img[i] = Image.createImage("/d" + i + ".gif");
            }
            imginit=imgnum;
            } catch (Exception ex) {
        }
    }
    
    //音関係処理
    void playsound(int sndno) {
	}
    void stopsound() {
	}
    
    void savesp() {
    }
    
    void loadsp() {
    }
    
    //乱数ルーチン
    public int getrandom(int rn) {
        // The remainder's magnitude is below rn, so taking its absolute value gives 0 to rn-1 for
        // any nextInt() result; rn must not be 0, or the remainder throws ArithmeticException.
        int ret=random.nextInt()%rn;
        if (ret < 0) {
            ret=-ret;
        }
        return ret;
    }
    /////////////////////////////////////////////////////
    // 少女関係処理
    /////////////////////////////////////////////////////
    
    // キー入力
    protected synchronized void keyPressed(int keyCode ){
        // Key events act only while a pair is falling, or as a return from game over.
        int k=getGameAction(keyCode);
        // ゲーム中
        //-------------------------------------------
        if (phase==2 && panelphase==1) {
              
            //操作可能状態
            if (k==Canvas.FIRE) {
                      // FIRE and key 2 turn clockwise, and key 1 counterclockwise; keys 1 and 2
                      // are matched on the raw key code, FIRE on the game action.
                      checkturn(-1);
            } else if (keyCode==Canvas.KEY_NUM1) {
                checkturn(1);
            } else if (keyCode==Canvas.KEY_NUM2) {
                checkturn(-1);
          
            } else if(k==Canvas.LEFT || k==Canvas.RIGHT || k==Canvas.DOWN) {
                // Stamps keyintime so that held-key repeat in calccount waits 300 ms after this
                // press.
                keyintime=gettime();
                keyinmove(k);
            }
        } else if (phase==10) {
            //gameover demo
            if (k==Canvas.FIRE) {
                // FIRE on the game-over screen returns to the demo, not straight to a new game.
                initdemo();
                }
        }
    }
    
    //キー入力による処理 pan
    private void keyinmove(int k) {
        if(k==Canvas.LEFT) {
              movenext(3);
        } else if(k==Canvas.RIGHT) {
              movenext(4);
        } else if(k==Canvas.DOWN) {
              movenext(2);
        }
    }
    
    //タイトル画面からの開始-----------------------
    public synchronized void startlark() {
        // phase must be 2 before startinit so that it starts the play animation; startinit also
        // clears the demo sprite data out of panels.
        phase=2;
    startinit();
        playsound(0);
    }
    
    //図像を設定 ----------------------------------
    void startlarkimage(int imgnewtype,int imgmax,int nextimgmax) {
        // With nextimgmax 0, only the type and cycle count are queued, for calclarkimage to start
        // when the current animation ends.
        if (nextimgmax==0) {
            //次のフェイズに移る
            nextimg=imgnewtype;
            nextimgact=nextimgmax;
          return;
        }

        //init
        imgact=0;
        imgctmax=0;
        imgct=0;
        imgtype=imgnewtype;
        imgactmax=imgmax;
        int larkx;
        // The character is anchored to larkx: screen centre plus 40 in the demo, otherwise the
        // right edge of the side column; e.g. viewx 16 gives 16+6+80+128 = 230.
        if (phase==0) {
              larkx=(gwid+80)/2;
        } else {
              larkx=viewx+polewid+larkviews+xnum*csize; //pannel view position to right-bottom
        }
      switch (imgnewtype) {
          // Each type sets position, frames per cycle and first image; types 0 to 6 use images
          // 19-28, 29-32, 33-38, 39-42, 43-47, 48-49 and 50-53.
          case 0:
              //採りに来る
              imgx=larkx-60;
              imgy=viewy-84-10;
              imgctmax=10;
              imginx=19;
              break;
          case 1:
              imgx=larkx-70;
              imgy=viewy-84;
              imgctmax=4;
              imginx=29;
              break;
          case 2:
              imgx=larkx-(80-16);
              imgy=viewy-78;
              imgctmax=6;
              imginx=33;
              //動き音符出す
              startonp();
              break;
          case 3:
              imgx=larkx-60;
              imgy=viewy-86;
              imgctmax=4;
              imginx=39;
              break;
          case 4:
              imgx=larkx-70;
              imgy=viewy-(84+14);
              imgctmax=5;
              imginx=43;
              break;
          case 5:
              imgx=larkx-60;
              imgy=viewy-80;
              imgctmax=2;
              imginx=48;
              break;
          case 6:
              imgx=larkx-70;
              imgy=viewy-84-6;
              imgctmax=4;
              imginx=50;
              break;
          default:
              return;
      }
        
      // Starting an animation drops any queued request.
      nextimgact=-1;
      nextimg=-1;
    }
    
    //カウントして1周期終わったらその種類を返す、それ以外は -1-----------------------------
    int calclarkimage() {
        int rtn=-1;
        // A cycle ends when imgct reaches imgctmax-1. Types 1 and 6 count on to imgctmax*2-3, which
        // drawlarkimage plays back down. Type 5 runs twice as long, and drawlarkimage shows each of
        // its frames for two ticks.
        if (imgct+1 >= imgctmax) {
            // あっと言う間に終わる
            if (imgtype==5) {
                if (imgct+1>=(imgctmax*2)) {
                    imgct=0;
                    rtn = imgtype;
                } else {
                    imgct++;
                }
            } else {
                //gather or dance
                if (imgtype==1 || imgtype==6) {
                    // E.g. with imgctmax 4, imgct runs 0 to 5, and drawlarkimage shows frames
                    // 0,1,2,3,2,1.
                    if (imgct+3 >= imgctmax*2) {
                        //end
                        imgct=0;
                        rtn = imgtype;
                    } else {
                        imgct++;
                    }
                } else {
                    //終わる
                    imgct=0;
                    rtn = imgtype;
                }
            }
        } else {
            imgct++;
        }
        // みどる座標の動き
        if (rtn >= 0) {
            //コンマ動作もどり
            imgact++;
            // After imgactmax cycles a new animation is chosen. Demo: type 0 for 3 cycles 75% of
            // the time, else type 2 for 5. Game over: type 5 again. Play: type 6 while any column
            // is above row 8, then any queued request, else 10% type 1, 40% type 0 and 50% type 2.
            if (imgact >=imgactmax) {
                // active reset
                imgactmax=0;
                imgact=0;
                //bye bye 切り替わりタイミング調査
                if (phase==0) {
                    // randomかも
                    if (getrandom(100)<75) {
                        startlarkimage(0,3,1); //ichigo
                    } else {
                        startlarkimage(2,5,1);
                    }
                } else if (phase==10) {
                    startlarkimage(5,1,1); //eternal
                } else if (getmaxpanelhei() > 8) {
                    startlarkimage(6,2,1);      //komari
                } else if (nextimg >= 0) { //次のフェイズ
                    startlarkimage(nextimg,nextimgact,1);
                    nextimgact=-1;
                    nextimg=-1;
                } else {
                    //普通に やね
                    int rn=getrandom(100);
                    if (rn < 10) {
                        startlarkimage(1,3,1);
                    } else if (rn < 50) {
                        //ichigo
                        startlarkimage(0,4,1);
                    } else {
                        startlarkimage(2,4,1);
                    }
                }
            }
        }
      // During type 2 the note drifts right 0-3 pixels and up 1 pixel per tick, and restarts at
      // the character when its count runs out.
      if (imgtype==2) {//dancecomp
          onpct--;
          if (onpct <= 0) {
              startonp();
          } else {
              onpx += getrandom(4);
              onpy--;
          }
      }
      return rtn;
    }

    //音符の開始座標設定
    void startonp() {
        // Restarts the note at offset (40, 10) from the character, with 5-12 ticks to live and
        // colour code 0-7.
        onpx=imgx+40;
        onpy=imgy+10;
        onpct=getrandom(8)+5;
        onpcol=getrandom(8);
    }
    
    //少女の表示
    void drawlarkimage(Graphics g) {
        int idx=0;
        // Type 5 shows each frame for two ticks. Types 1 and 6 reflect imgct at or past imgctmax
        // back, e.g. imgctmax 4 and imgct 5 show frame 1.
        if (imgtype==5) {
            idx=imginx + (imgct/2);
        } else if (imgtype==1 || imgtype==6){
            if (imgct < imgctmax) {
                idx=imginx + imgct;
            } else {
                idx=imginx + (imgctmax*2-2-imgct);
            }
        } else {
            idx=imginx + imgct;
        }
        g.drawImage(img[idx], imgx, imgy, Graphics.LEFT+Graphics.TOP);
        // The note is drawn only while sound is 1, in the colour picked by startonp.
        if (imgtype==2 && sound ==1) {
            //音符
            g.setFont(fontLargeBold);
            sstrcol=onpcol;
            drawsstr(g,onpx,onpy,"\u266a" ); //onpu
        }
    }
    
    ///////////////////////////////////////////////////
    // 画面処理
    ///////////////////////////////////////////////////
    
    // 画面表示
    public void paintscr(Graphics g) {
        int i,j;
        int sx,sy,dx,dy;
        
        //set background
        g.setColor(100, 150, 0);
        g.fillRect(0, 0, gwid, ghei);
        g.setFont(fontLargeBold);

        // 文字色
        g.setColor(255,255,255);

        // 未だ未初期化？
        if (imginit <= 0) {
            // Only the background is shown until every image has loaded.
            flushGraphics();
            return;
        }
        
        //輪廓
        if (phase == 0) {
            g.setColor(80,130,255); //blue sora
            g.fillRect(0, 0, gwid, ghei);
            //ground
            g.setColor(0,80,0);
            g.fillRect(0,viewy-4, gwid,ghei-viewy+4);
            // block mamoru
            for (i=0;i<ynum;i++) {
                // Demo sprites read their image, x and y from columns 0-2 of panels.
                g.drawImage(img[panels[0][i]],panels[1][i],panels[2][i], Graphics.LEFT+Graphics.TOP);
            }
            // The demo banner slides in along x from democt.
            g.drawImage(img[54],democt,ghei/2-50,Graphics.LEFT+Graphics.TOP);
            drawlarkimage(g);
            
        } else if (phase >= 2) {
            // ---- 田根木表示
            i=xnum*csize;
            j=ynum*csize;
            //base color
            g.setColor(150,150,150);
            // The grey frame is the well plus a pole polewid pixels wide on each side and below;
            // rows are drawn upward from viewy.
            g.fillRect(viewx-polewid,viewy-j, i+polewid*2,j+polewid);
            //menkyo
            g.setColor(0,80,0);
            g.fillRect(viewx,viewy-j, i,j);
            g.setColor(0,80,0);
            //next menkyo
            g.fillRect(viewx+i+polewid,viewy-j,larkviews,j);
            
            sx=viewx+i+polewid;
            sy=viewy-j;
            // ネクスト パネルの表示
            for (i=1;i<nextnum;i++) {
            // The preview shows entries 1 to nextnum-1 as two side-by-side panels in rows csize+4
            // = 20 pixels apart; entry 0 is drawn in the well as the falling pair.
            drawpanel(g,sx,sy+((i-1)*(csize+4)),nextpanels[i][0]);
                drawpanel(g,sx+csize,sy+((i-1)*(csize+4)),nextpanels[i][1]);
            }
            if (panelphase==1) {
                dx=viewx+nextx*csize;
                // Grid row y sits at viewy-(y+1)*csize, so row 0 touches the base and the spawn
                // row ynum is drawn one row above the grey frame.
                dy=viewy-(nexty+1)*csize;
                drawpanel(g,dx,dy,nextpanels[0][0]);
                switch (nextdir) {
                    case 1:
                        drawpanel(g,dx,dy-csize,nextpanels[0][1]);
                        break;  //上
                    case 2: drawpanel(g,dx,dy+csize,nextpanels[0][1]);break;     //下
                    case 3: drawpanel(g,dx-csize,dy,nextpanels[0][1]);break;      //左
                    case 4: drawpanel(g,dx+csize,dy,nextpanels[0][1]);
                }
            }
            // panels[] display 1P place
            for (i=0;i<xnum;i++) {
                dx=viewx+i*csize;
                for (j=0;j<ynum+1;j++) {
                    dy=viewy-(j+1)*csize;
                    drawpanel(g,dx,dy,panels[i][j]);
                }
            }
            // score得点
            drawnumimg(g, point, gwid-12, 10, 10);
            //少女
            drawlarkimage(g);
          if(phase==10) {
            // The game-over banner sits at x (gwid-184)/2 and slides down through democt.
            g.drawImage(img[55],(gwid-184)/2,democt,Graphics.LEFT+Graphics.TOP);
          }
        }
        //画面下中央
        if (soundview > 0) {
            soundview--;
            g.setFont(fontSmall);
            sstrcol=0;
            if (sound==0) {
                // cst only measures the string, so the font is set to fontSmall just before to
                // make the centring match.
                cst(g,"sound off",ghei-2,4);
            } else {
                cst(g,"sound on",ghei-2,4);
            }
        }
        flushGraphics();
    }
    //score表示用
    void drawnumimg(Graphics g,int img_value,int rightx,int topy,int length) {
        // 数字幅（MAX 15)
        int[] numsize = {14,8,13,12,15,15,14,14,13,11};
        int noimg,wx,rn,i;
    try{
        //init
        wx = rightx;
        // Draws from right to left starting at rightx, one digit per pass for all length places,
        // so leading zeros show; e.g. 350 with length 10 gives 0000000350.
        rn = img_value;
            for (i=length-1;i>=0;i--,rn/=10) {
                if (rn < 10) {
                    noimg=rn;
                } else {
                    noimg=rn % 10;
                }
                // numsize holds each digit image's width in pixels, indexed by the digit, so each
                // digit shifts the next one left by its own width.
                wx -= numsize[noimg];
                g.drawImage(img[indexnum+noimg],wx,topy, Graphics.LEFT+Graphics.TOP);
            }
        } catch (Exception ex) {
            // Any exception stops the remaining digits and prints this message instead.
            System.out.println("drawnumimg-err ");
        }
    }
    
    // 中央合わせ処理 fh: 2=大 3=中 4=小
    public void cst(Graphics g, String str, int l, int fh) {
        // Offset stays 0 for an unknown size code, so the text starts at the left edge. The string
        // is measured with the font for fh but drawn with whatever font g holds, so callers must
        // set the matching font first.
        int offset = 0;
        switch (fh) {
            case 2:
                offset = (gwid - fontLargeBold.stringWidth(str))/2;
                break;
            case 3:
                offset = (gwid - fontMedium.stringWidth(str))/2;
                break;
            case 4:
                offset = (gwid - fontSmall.stringWidth(str))/2;
                break;
        }
        drawsstr(g, offset, l, str);
    }
    
    // 右合わせ処理
    public void rightstring(Graphics g, String str, int l){
        // Measured with fontLargeBold and placed 5 pixels from the right edge; with the BOTTOM
        // anchor, l is the bottom of the text.
        g.drawString(str, gwid-fontLargeBold.stringWidth(str)-5, l, Graphics.LEFT|Graphics.BOTTOM) ;
    }
    
    // 縁取り文字
    private void drawsstr(Graphics g, int x, int y, String str) {
        // A black copy one pixel right and down gives the outline; the main text then uses
        // sstrcol, and 0 or any unknown code draws white.
        g.setColor(0,0,0);
        g.drawString(str, (x+1), (y+1), Graphics.LEFT | Graphics.BOTTOM);
        switch (sstrcol) {
            case 1: //yellow
                g.setColor(255,255,0);
                break;
            case 2: //sky blue
                g.setColor(0,255,255);
                break;
            case 3: //blue
                g.setColor(0,0,255);
                break;
            case 4: //green
                g.setColor(0,255,0);
                break;
            case 5:
                g.setColor(0,125,0);
                break;
            case 6:
                g.setColor(125,125,125);
                break;
            case 7:
                g.setColor(255,0,0);
                break;
            default:
                g.setColor(255,255,255);
        }
        g.drawString(str, x, y, Graphics.LEFT | Graphics.BOTTOM);
    }
    
}
//class end
