/*
 * Contract for any holder that exposes a list of ScanModel instances.
 */
package com.jalvotec.consumer.interfaces;

import com.jalvotec.consumer.model.ScanModel;

import java.util.List;

public interface IScansModelHolder {

    public List<ScanModel> getScanModels();

}
