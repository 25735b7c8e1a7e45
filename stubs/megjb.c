/* Stand-in for the app's native library megjb: CmgameApplication only loads it, so it holds no
 * code. Built by the pom with gcc so that System.loadLibrary("megjb") succeeds. */
