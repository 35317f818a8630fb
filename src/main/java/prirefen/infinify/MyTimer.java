/*
 * Runs a background loop that, while isRunningFlg stays true, sleeps mInterval milliseconds and
 * then, if a handler is set, advances its counters and posts a Const.TIMELY_TASK message to that
 * handler. Only timeCount wraps; the other counters grow by one per tick. Set handler and
 * isRunningFlg before start(), since a false flag ends the loop at once; an interrupt during the
 * sleep also ends it.
 */
package prirefen.infinify;

import android.os.Handler;

public class MyTimer extends Thread {
    /**
     * Volatile so that a clear from another thread is seen at the next loop check; the flag is
     * only tested after each sleep, so stopping can lag by up to mInterval.
     */
    public volatile boolean isRunningFlg = false;
    public long mInterval = 100; // 0.1 秒
    public boolean backUpRunFlg=false;
    public boolean legUpRunFlg=false;
    public boolean footUpRunFlg=false;
    public boolean backDownRunFlg=false;
    public boolean legDownRunFlg=false;
    public boolean footDownRunFlg=false;

    public boolean minuteCountDownRunFlg=false;

    public int timeCount;
    public int progress=0;
    public int userOperationTimePast=0;
    public int stopAndPauseWindowShow=0;
    public int welcomeShow=0;
    public int soundPlayPast=0;
    public int voicePlayPast=0;
    public int runningPast=0;
    public int popTextShowPast=0;

    public Handler handler = null;

    public static long lastTime = System.currentTimeMillis();
    public static long countDown_lastTime = System.currentTimeMillis();
    public static long timely_task_lastTime = System.currentTimeMillis();
    public static int beepShortInterval = 1;
    public static int beepLongInterval = 10;
    public static int voiceInterval = 20;

    public MyTimer() {
        super();
        timeCount = 0;
    }

    public void run() {
        while (isRunningFlg) {
            try {
                sleep(mInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
            if (handler != null) {
                timeCount++ ;
                // Cycles through 0 to 29, so at the default 100 ms interval it repeats every 3
                // seconds; nothing here resets the other counters.
                timeCount%=30;

                userOperationTimePast++;
                stopAndPauseWindowShow++;
                welcomeShow++;
                soundPlayPast++;
                voicePlayPast++;
                runningPast++;
                popTextShowPast++;
                handler.obtainMessage(Const.TIMELY_TASK,-1,-1,null).sendToTarget();
            }
        }
    }
}
