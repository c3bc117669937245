package com.welvelia.android.theme.content.model;

import com.welvelia.android.theme.legal.model.LegalInfo;

/**
 * A cross-promoted application of the content server (cross.json).
 */
public class CrossReference extends LegalInfo {
}
