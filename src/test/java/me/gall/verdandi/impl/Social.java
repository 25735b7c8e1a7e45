package me.gall.verdandi.impl;

import me.gall.verdandi.ISocial;

/** The implementation that APIBridgeTest loads. */
public class Social implements ISocial {
    /**
     * Every method is empty; the test only checks that APIBridge finds, loads and keeps this
     * class.
     */
    public void shareStatus(String msg) { }
    public void shareSnapshot(String msg) { }
    public void shareText(String msg) { }
    public void launch() { }
    public void launch(int id) { }
    public void launchGameCommunity() { }
    public void uploadScore(String leaderboardId, int score) { }
    public void uploadAchievement(String id) { }
    public void uploadBilling(String billingId, String billingName, int cent) { }
    public void setShareTarget(int targetFlag) { }
}

/** An implementation that cannot be instantiated (an interface has no constructor). */
interface Graphics extends me.gall.verdandi.IGraphics {
}

/** An implementation that APIBridge cannot access (not public). */
class Logger implements me.gall.verdandi.ILogger {
}
