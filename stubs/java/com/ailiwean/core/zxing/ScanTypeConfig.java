// Stand-in for the NBZxing scanner library's ScanTypeConfig (not served by any registry).
package com.ailiwean.core.zxing;

public enum ScanTypeConfig {
    /** Every code type that ZXing decodes. */
    ALL
}
