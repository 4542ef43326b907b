package com.pririvo.town;

public final class Manifest {
    public static final class permission {
        public static final String TT_PANGOLIN = "com.pririvo.town.openadsdk.permission.TT_PANGOLIN";
    }
}
