package me.gall.verdandi;

public interface ISocial {

    public static final int LAUNCH_DASHBOARD = 0;
    public static final int LAUNCH_GAME_DETAIL = 1;
    public static final int LAUNCH_GAME_LEADERBOARD = 2;
    public static final int LAUNCH_GAME_ARCHIEVEMENT = 3;
    public static final int LAUNCH_GAME_OTHER = 4;
    public static final int LAUNCH_GAMECOMMUNITY = 5;
    
    void shareStatus(String msg);
    void shareSnapshot(String msg );
    void shareText(String msg);
    void launch();
    void launch( int id );
    void launchGameCommunity();
    void uploadScore(String leaderboardId, int score);
    void uploadAchievement(String id);
    void uploadBilling(String billingId, String billingName, int cent );
    
    public int SHARE_TARGET_ALL = 1;
    public int SHARE_TARGET_SINA = 1 << 1;
    public int SHARE_TARGET_UC = 1 << 2;
    void setShareTarget(int targetFlag);

}
