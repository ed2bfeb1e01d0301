/*
 * Contract for any holder that exposes a single ScanModel to its callers.
 */
package com.jalvotec.consumer.interfaces;

import com.jalvotec.consumer.model.ScanModel;

public interface IScanModelHolder {

    public ScanModel getScanModel();
}
