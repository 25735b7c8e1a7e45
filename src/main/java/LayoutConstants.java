/*
 * Shared layout constants for the classes that implement this interface: a font made by l.p(0, 0,
 * 8), its line height, a width measured on one character, resource paths, fixed color triples and
 * screen positions mostly derived from fontHeight. Every interface field is implicitly public,
 * static and final, so the arrays and ints that look like instance fields are computed once, in
 * textual order, when the interface initializes. font comes first so fontHeight and wideCharWidth
 * can read it, and moving a field above one it reads by simple name is a compile-time
 * forward-reference error.
 */
import com.a.a.bi.l;

interface LayoutConstants {
   
    public static final l font = l.p(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * buttonWidth, doubleWideChar and rightX scale with this measured width.
     */
    public static final int wideCharWidth = font.ch("\u5bbd");

  
    static final String[] resourcePaths = {
        "/HERO_00", "/HERO_01", "/HERO_02", "/HERO_03", "/HERO_04", "/EFF", "/UI", "/number", "/icons", "/loading", "/splashAnim", "/BATTLE_PORTRAIT",
        "/mission_node",
        "/OBJECT_00_deng",
        "/OBJECT_01_diaoyudian",
        "/OBJECT_02_honghua",
        "/OBJECT_03_hua",
        "/OBJECT_04_pubu",
        "/OBJECT_05_shiban",
        "/OBJECT_06_shikuai",
        "/OBJECT_07_shimen",
        "/OBJECT_08_shizhu",
        "/OBJECT_09_shu",
        "/OBJECT_10_wanmu",
        "/OBJECT_11_yinying",
        "/OBJECT_12_shandong",
        "/OBJECT_13_daocaoren",
        "/OBJECT_14_nongzuowu",
        "/OBJECT_15_nongzuowu2",
        "/OBJECT_16_nongzuowu3",
        "/OBJECT_17_nongzuowu4",
        "/OBJECT_18_nvshenxiang",
        "/OBJECT_19_xuyuanchi",
        "/OBJECT_20_huoche",
        "/OBJECT_21_guanzi",
        "/OBJECT_22_xiangzi",
        "/OBJECT_23_wupindui",
        "/OBJECT_24_mudui",
        "/OBJECT_25_guolan",
        "/OBJECT_26_mutong",
        "/OBJECT_27_tengman",
        "/OBJECT_28_fangwu",
        "/OBJECT_29_luoye",
        "/OBJECT_30_Transport",
        "/OBJECT_31_jiantou",
        "/OBJECT_32_shinei",
        "/OBJECT_33_yanwu",
        "/OBJECT_34_digong",
        "/OBJECT_35_lingxianshu",
        "/OBJECT_36_Chest",
        "/OBJECT_37_Shining",
        "/OBJECT_38_Enemy",
        "/OBJECT_39_mubei",
        "/OBJECT_41_shandong",
        "/OBJECT_42_shihuntao",
        "/OBJECT_43",
        "/NPC_01_wulao",
        "/NPC_02_kuang",
        "/NPC_03_mei",
        "/NPC_04_leng",
        "/NPC_05_buzhang",
        "/NPC_06_ming",
        "/NPC_07_hong",
        "/NPC_08_cunzhang",
        "/NPC_09_jiejie",
        "/NPC_10_yuxian",
        "/NPC_11_keaidiaoyuzhe",
        "/NPC_12_diaoyulao",
        "/NPC_13_diaoyushaonian",
        "/NPC_14_diaoyushaonv",
        "/NPC_15_shaonian",
        "/NPC_16_shaonv",
        "/NPC_17_funv",
        "/NPC_18_nainai",
        "/NPC_19_xiaonvhai",
        "/NPC_20_xiaonanhai",
        "/NPC_21_shihunjian",
        "/CG1",
        "/CG2",
        "/emotion",
        "/BA_00",
        "/BA_01",
        "/BA_02",
        "/BA_03",
        "/BA_04",
        "/ENEMY_00_ruanni",
        "/ENEMY_01_shuyao",
        "/ENEMY_02_gebulin",
        "/ENEMY_03_dagebulin",
        "/ENEMY_04_yanshiguai",
        "/ENEMY_05_dayanshiguai",
        "/ENEMY_06_bianfu",
        "/ENEMY_07_dabianfu",
        "/ENEMY_08_youminghu",
        "/ENEMY_09_kuang",
        "/ENEMY_10_kuang2",
        "/ENEMY_11_mei",
        "/ENEMY_12_leng",
        "/ENEMY_13_buzhang",
        "/ENEMY_14_ming",
        "/ENEMY_15_fish",
        "/ENEMY_16_shouhuzhe",
        "/ENEMY_17",
        "/shadow",
        "/battle0",
        "/PORTRAIT_00",
        "/PORTRAIT_01",
        "/PORTRAIT_02",
        "/PORTRAIT_03",
        "/PORTRAIT_04",
        "/PORTRAIT_05",
        "/PORTRAIT_06",
        "/PORTRAIT_07"};

    static final int[] resourceIndices = {
        7,0,0,5,4,3,2,6,3,1,3,2,4,4,1,0,8,3,3,2,3,3,0,0,2,2,4,4,1,3,6,5,2,5,3,3,1,3,3,3,2,7,7,5,7,7,0,1,3,4,3,3,2,5,3,2,1,3,2,2,5,1,5,4,1,2,5,2,2,1,0,2,3,5,0,1,11
    };
    
    /**
     * paletteRgb becomes the three ints returned here.
     */
    static int[] createPaletteRgb() {
        final long[] offsets = {0,6707,8667,10020,12011,14440,26654,37226,39164,41461,41631,42310,42384,42426,42645,42693,42734,42775,44880,44921,44962,45025,45066,45584,45625,45682,45709,45744,45785,45826,45867,45908,46063,46212,46253,46280,46399,46440,46467,46494,46521,46548,47441,47554,47734,48295,49274,49411,52912,53839,53964,54588,54776,54803,55579,56436,56526,57435,58790,59123,59456,60162,60500,60869,62270,63557,64322,64735,65958,66659,67360,67661,67962,68263,68564,68865,69166,74368,74507,74646,76927,80899,86572,90789,94890,94977,95269,96015,96570,97189,97816,98534,99585,101445,103893,104888,105972,107803,110654,111489,112600,113693,114623,116921,116943,117146,117563,117892,118221,118838,119519,120024,120529};
        return new int[]{5905164, 1331051, 1658385};
    }
    static final int[] paletteRgb = createPaletteRgb();

    final int[] colorShadow = {10227212, 496803, 4160057};

    final int[] colorHighlight = {15896454, 8716027, 13303442};

    final int[] basicColors = {0, 16777215, 16711680};

    /**
     * progressSizes and progressOffsets each hold six values.
     */
    final int[] progressSizes = {30,30,30,170,170,170};

    final int[] progressOffsets = {44,83,122,44,82,122};

    /**
     * With fontHeight 12: row1Y is 36, row2Y 39, row3Y 49 and footerY 82.
     */
    final int row1Y = fontHeight+24;
    final int row2Y = row1Y + 3;
    final int row3Y = fontHeight+25 + 12;
    final int footerY = fontHeight+70;
    /**
     * Five wide characters plus 2*8; buttonHeight is five lines plus 2*10, which is 80 when
     * fontHeight is 12.
     */
    final int buttonWidth = 5*wideCharWidth + 2*8;
    final int buttonHeight = 5*fontHeight + 2*10;
    final int labelY = fontHeight+10;
    /**
     * iconY is fontHeight+10 and iconY2 fontHeight+14; panelX adds 13 to iconY, giving 35 when
     * fontHeight is 12.
     */
    final int iconY = fontHeight+8 + 2;
    final int iconY2 = fontHeight+8 + 6;
    final int panelX = iconY+13;
    /**
     * With fontHeight 12, menuY is 27 and menuEndY 39.
     */
    final int menuY = fontHeight+15;
    final int menuEndY = menuY+fontHeight;
    /**
     * menuHeight follows from the menu's vertical extent: menuY + fontHeight + 6.
     */
    final int menuHeight = menuEndY+6;
    final int boxHeight = fontHeight+20;
    /**
     * Centers the box on y = 320. With fontHeight 12, boxHeight is 32 and boxY is 304.
     */
    final int boxY = 320-(boxHeight>>1);
    final int hintY = fontHeight+10;
    final int hintEndY = hintY+fontHeight;
    final int titleHeight = fontHeight+10;
    /**
     * Centers on y = 180 using half of titleHeight. With fontHeight 12, titleY is 169.
     */
    final int titleY = 180-(titleHeight>>1);
    final int infoY = fontHeight+4;
    /**
     * With fontHeight 12, infoWidth is 34, infoHeightOffset 48 and infoX 180 - 24 = 156.
     */
    final int infoWidth = (fontHeight<<1)+10;
    final int infoHeightOffset = fontHeight*3+12;
    final int infoX = 180-(infoHeightOffset>>1);
    final int barHeight = (fontHeight<<1)+10;
    /**
     * Centers the bar on y = 180. With fontHeight 12, barHeight is 34 and barY is 163.
     */
    final int barY = 180-(barHeight>>1);

    /**
     * cardWidths and cardXs are parallel by index. The same holds for slotWidths, slotXs,
     * slotCenterXs and slotCenterYs.
     */
    final short[] cardWidths = {440,420,440};
    final short[] cardXs = {160,195,230};
    final short[] slotWidths = {200,215,200,250,250};
    final short[] slotXs = {160,195,230,175,215};

    final int[] slotCenterXs = {65,65,565,565,565};
    final int[] slotCenterYs = {100,200,230,140,50};
    /**
     * Must stay above bottomY, which reads it.
     */
    final int doubleFontHeight = initDoubleFontHeight();

    /**
     * Returns fontHeight shifted left by one, e.g. 24 when fontHeight is 12.
     */
    static int initDoubleFontHeight() {
        final int[] widths = {130,105,155,130,130};
        final int[] heights = {170,170,170,145,195};
        return (fontHeight<<1);
    }
    /**
     * With fontHeight 12: bottomY 38, smallY 24, largeY 36.
     */
    final int bottomY = doubleFontHeight+14;
    final int smallY = fontHeight+12;
    final int largeY = (fontHeight<<1)+12;
    final int doubleWideChar = (wideCharWidth<<1);
    /**
     * 640 minus two wide-character widths; bottomMargin is 360 minus two lines, 336 when
     * fontHeight is 12.
     */
    final int rightX = 640-doubleWideChar;
    final int bottomMargin = 360-(fontHeight<<1);

    final int[] indices = {0, 1, 2, 3, 4, 5};
}
