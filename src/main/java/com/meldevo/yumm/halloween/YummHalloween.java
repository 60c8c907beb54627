/*
 * Subclasses YummNativeActivity with an empty body, so all its behavior is inherited.
 */
package com.meldevo.yumm.halloween;

import com.meldevo.yumm.YummNativeActivity;

public class YummHalloween extends YummNativeActivity {
}
