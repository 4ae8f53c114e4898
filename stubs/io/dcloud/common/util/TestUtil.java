// Stand-in for the host runtime: its reports of timing points and errors, written to the log.
package io.dcloud.common.util;

import io.dcloud.common.adapter.util.Logger;

public class TestUtil {
    public static class PointTime {
        public static void pre(String adpid, int code, String msg) {
            Logger.d("PointTime", adpid + " " + code + " " + msg);
        }
    }
}
