/*
 * Gates logging to android.util.Log behind DMBSystemManager.isLogActive(), so when logging is off
 * no call writes anything. The level methods v, d, i, w and e forward straight to the matching Log
 * method. The dumpLog overloads build one message from string, number and flag pieces in a single
 * shared StringBuffer, then pass it to bridgeLog, which picks the level method from the V to E
 * codes. Because that buffer is static and reused, every dumpLog overload is synchronized on the
 * class.
 */
package com.motorola.tdmb;

public class GLog {

    /**
     * Every member is static, so the private constructor keeps instances from being made.
     */
    private GLog(){};

    /**
     * V, D, I, W and E are the level codes 0 to 4 that dumpLog callers pass as kindOfType. V is
     * also the 0 that the level methods return when logging is off.
     */
    public static final int V = 0;

    public static final int D = 1;

    public static final int I = 2;

    public static final int W = 3;

    public static final int E = 4;

    /**
     * Only the starting capacity of the shared buffer. A StringBuffer grows when a longer message
     * is appended, so this is not a length limit.
     */
    private static final int MAX_MSG_BUFFER = 1024;

    /**
     * A single buffer serves every dumpLog call. Each call clears it first, so its contents are
     * only meaningful inside one synchronized dumpLog.
     */
    private static StringBuffer sb = new StringBuffer(MAX_MSG_BUFFER);

    public static int v(String tag, String msg) {
        // When logging is active the result is what android.util.Log returns, the number of bytes
        // written. Otherwise nothing is written and V, which is 0, is returned. The other level
        // methods follow the same pattern.
        return (DMBSystemManager.isLogActive()) ? android.util.Log.v(tag, msg) : V;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.v(tag, msg, tr) : V;
    }

    public static int d(String tag, String msg) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.d(tag, msg) : V;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.d(tag, msg, tr) : V;
    }

    public static int i(String tag, String msg) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.i(tag, msg) : V;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.i(tag, msg, tr) : V;
    }

    public static int w(String tag, String msg) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.w(tag, msg) : V;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.w(tag, msg, tr) : V;
    }

    public static int w(String tag, Throwable tr) {
        // Passes only the throwable, so the log entry has no message text of its own.
        return (DMBSystemManager.isLogActive()) ? android.util.Log.w(tag, tr) : V;
    }

    public static int e(String tag, String msg) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.e(tag, msg) : V;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return (DMBSystemManager.isLogActive()) ? android.util.Log.e(tag, msg, tr) : V;
    }

    /**
     * Maps a level code to its level method and returns that method's result. For example,
     * kindOfType 3 (W) sends msg to w(tag, msg). Each of those methods checks isLogActive again,
     * even though dumpLog has already checked it.
     */
    private static int bridgeLog(int kindOfType, String tag, String msg) {
        int r = 0;
        switch (kindOfType) {
            case V:
                r = v(tag, msg);
                break;

            case D:
                r = d(tag, msg);
                break;

            case I:
                r = i(tag, msg);
                break;

            case W:
                r = w(tag, msg);
                break;

            case E:
                r = e(tag, msg);
                break;

            // A code outside 0 to 4, such as 7, is logged at debug level rather than dropped.
            default:
                r = d(tag, msg);
                break;
        }

        return r;
    }

    /**
     * Joins msg and additionalMsg with no separator and logs the result at the level given by
     * kindOfType, so msg "state=" with additionalMsg "on" logs "state=on". Returns 0 without
     * logging when logging is off or any string argument is null. Otherwise it returns the level
     * method's result.
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg, String additionalMsg) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg == null) || (additionalMsg == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        // Clearing before appending removes the previous call's text. Without it, each message
        // would also carry every earlier one.
        sb.delete(0, sb.length());
        sb.append(msg);
        sb.append(additionalMsg);
        
        return bridgeLog(kindOfType, tag, sb.toString());
    }

    /**
     * The int is appended in decimal, so msg "count=" with 12 logs "count=12". Only tag and msg
     * are null-checked, since an int cannot be null.
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg, int additionalMsg) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg);
        sb.append(additionalMsg);

        return bridgeLog(kindOfType, tag, sb.toString());
    }

    /**
     * StringBuffer has no byte overload, so the byte widens to int and appears as a signed
     * decimal: (byte) 0xFF logs as -1.
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg, byte additionalMsg) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg);
        sb.append(additionalMsg);

        return bridgeLog(kindOfType, tag, sb.toString());
    }

    /**
     * The flag is appended as the text true or false.
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg, boolean additionalMsg) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg);
        sb.append(additionalMsg);

        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    /**
     * Joins the three strings with no separators. msg2 is the one string not null-checked, and
     * StringBuffer appends a null there as the four letters null, so "a", null, "b" logs "anullb".
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, String msg2, String msg3) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg3 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(msg2);
        sb.append(msg3);

        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    /**
     * Same join with an int in the middle: "ch ", 5, " on" logs "ch 5 on".
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, int msg2, String msg3) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg3 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(msg2);
        sb.append(msg3);

        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, boolean msg2, String msg3) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg3 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(msg2);
        sb.append(msg3);

        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, int msg2, String msg3, int msg4) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg3 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(msg2);
        sb.append(msg3);
        sb.append(msg4);

        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, boolean msg2, String msg3, int msg4) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg3 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(msg2);
        sb.append(msg3);
        sb.append(msg4);

        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    /**
     * Unlike the three-string form, all four strings must be non-null or nothing is logged.
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, String msg2, String msg3, String msg4) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg2 == null) || (msg3 == null) || (msg4 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(msg2);
        sb.append(msg3);
        sb.append(msg4);
        
        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    /**
     * Alternates three strings with three ints and joins them without separators, so callers put
     * any labels or spacing inside the strings.
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, int msg2, String msg3, int msg4, String msg5, int msg6) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg3 == null) || (msg5 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(msg2);
        sb.append(msg3);
        sb.append(msg4);
        sb.append(msg5);
        sb.append(msg6);
        
        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, int msg2, String msg3, int msg4, String msg5, boolean msg6) {
        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg3 == null) || (msg5 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(msg2);
        sb.append(msg3);
        sb.append(msg4);
        sb.append(msg5);
        sb.append(msg6);
        
        return bridgeLog(kindOfType, tag, sb.toString());
    }
    
    /**
     * The only overload that adds separators: msg1, then a colon and space, then the seven numbers
     * and msg9, each after a comma and space. For msg1 "info", values 1 through 7 and msg9 "end",
     * it logs "info: 1, 2, 3, 4, 5, 6, 7, end". msg3 is a byte and prints as a signed decimal.
     */
    public static synchronized int dumpLog(int kindOfType, String tag, String msg1, int msg2,
                                byte msg3, int msg4, int msg5, int msg6,
                                int msg7, int msg8, String msg9) {

        if (!DMBSystemManager.isLogActive()) {
            return 0;
        }

        if ((tag == null) || (msg1 == null) || (msg9 == null)) {
            return 0;
        }
        if (sb == null) {
            sb = new StringBuffer(MAX_MSG_BUFFER);
        }
        sb.delete(0, sb.length());
        sb.append(msg1);
        sb.append(": ");
        sb.append(msg2);
        sb.append(", ");
        sb.append(msg3);
        sb.append(", ");
        sb.append(msg4);
        sb.append(", ");
        sb.append(msg5);
        sb.append(", ");
        sb.append(msg6);
        sb.append(", ");
        sb.append(msg7);
        sb.append(", ");
        sb.append(msg8);
        sb.append(", ");
        sb.append(msg9);
        
        return bridgeLog(kindOfType, tag, sb.toString());
    }

}
