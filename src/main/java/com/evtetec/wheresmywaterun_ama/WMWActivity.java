package com.evtetec.wheresmywaterun_ama;

import com.evtetec.common.BaseActivity;

/**
 * The launcher activity of this build.
 */
public class WMWActivity extends BaseActivity {
}
