/*
 * Combines the facet sets from several scans into one result. Main-estimation, gauge and table
 * facets from all scans are gathered by type and reduced to one facet of each kind, by mean or by
 * median. Other facet types are kept once each. Values are parsed from strings for table and
 * estimation items, combined by position in each list, and written back as strings. An error facet
 * in any scan stops the merge and that scan's own facets are returned as they are.
 */
package com.jalvotec.consumer.demo;

import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.GaugeFacetModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.TableFacetModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DolphinAlgoScanManipulations {

    private static final DolphinAlgoScanManipulations instance = new DolphinAlgoScanManipulations();

    private DolphinAlgoScanManipulations() {

        super();
    }

    /**
     * Returns the eagerly created single instance; the class keeps no state between calls.
     */
    public static synchronized DolphinAlgoScanManipulations getInstance() {

        return instance;
    }

    /**
     * Scans are read in list order until an error facet is found. Facets of other types are added
     * only if the result does not already contain an equal facet. The merged facets are each
     * inserted at index 0, table first, then estimation, then gauge, so the final order is gauge,
     * estimation, table, then the other facets.
     */
    public FacetsModel mergeResults(Algorithm algorithm, List<FacetsModel> facetsModels) {
        List<FacetModel> mefList = new ArrayList<>();
        List<FacetModel> tableList = new ArrayList<>();
        List<FacetModel> gaugeList = new ArrayList<>();

        FacetsModel resultFacetsModel = new FacetsModel();

        boolean shouldMerge = true;

        for (FacetsModel fm : facetsModels) {

            for (FacetModel facetModel : fm.getFacets()) {

                if (facetModel.getType().equals("MainEstimationAttributesFacet")) {

                    mefList.add(facetModel);

                } else if (facetModel.getType().equals("GaugeFacet")) {

                    gaugeList.add(facetModel);

                }else if (facetModel.getType().equals("TableFacet") || facetModel.getType().equals("FoodTableFacet")) {

                    tableList.add(facetModel);

                } else if (facetModel.getType().equals("ErrorFacet")) {

                    // On an error the gathered lists are cleared and the result becomes that
                    // scan's model, so facets kept from earlier scans are dropped. The break
                    // leaves only this scan's loop; the flag then stops the outer loop.
                    shouldMerge = false;
                    tableList.clear();
                    mefList.clear();
                    gaugeList.clear();
                    resultFacetsModel = fm;
                    break;

                } else {

                    if (!resultFacetsModel.getFacets().contains(facetModel)) {

                        resultFacetsModel.getFacets().add(facetModel);
                    }
                }
            }

            if (!shouldMerge) {

                break;
            }
        }


        if (!tableList.isEmpty()) {

            FacetModel facetModel;

            // Any value other than AVERAGE, including MEDIAN and null, picks the median path.
            if (Algorithm.AVERAGE.equals(algorithm)) {

                facetModel = getAverageFoodTableFacet(tableList);

            } else {

                facetModel = getMedianAverageFoodTableFacet(tableList);
            }

            resultFacetsModel.getFacets().add(0, facetModel);
        }

        if (!mefList.isEmpty()) {

            FacetModel facetModel;

            if (Algorithm.AVERAGE.equals(algorithm)) {

                facetModel = getAverageMainEstimationFacet(mefList);

            } else {

                facetModel = getMedianAverageMainEstimationFacet(mefList);
            }

            resultFacetsModel.getFacets().add(0, facetModel);
        }

        if (!gaugeList.isEmpty()) {

            FacetModel facetModel;

            if (Algorithm.AVERAGE.equals(algorithm)) {

                facetModel = getAverageGaugeFacet(gaugeList);
            } else {

                facetModel = getMedianAverageGaugeFacet(gaugeList);
            }

            resultFacetsModel.getFacets().add(0, facetModel);
        }

        return resultFacetsModel;
    }

    /**
     * Builds a matrix indexed by attribute then scan and takes the median of each row. Attribute
     * count comes from the first facet: a later facet with more attributes throws
     * ArrayIndexOutOfBoundsException, and one with fewer leaves zeros in the missing cells, which
     * then count in the median.
     */
    private FacetModel getMedianAverageMainEstimationFacet(List<FacetModel> mefList) {

        MainEstimationAttributesFacetModel mefm = new MainEstimationAttributesFacetModel();

        MainEstimationAttributesFacetModel first = (MainEstimationAttributesFacetModel) mefList.get(0);

        mefm.setType(first.getType());
        mefm.setImageUrl(first.getImageUrl());
        // addAll adds the first facet's attribute objects themselves rather than copies, so the
        // medians written below change them too; this is why every value is read into the matrix
        // before any is written back.
        mefm.getEstimationAttributeModels().addAll(first.getEstimationAttributeModels());

        float[][] array = new float[first.getEstimationAttributeModels().size()][mefList.size()];

        for (int i = 0; i < mefList.size(); i++) {

            MainEstimationAttributesFacetModel mef = (MainEstimationAttributesFacetModel) mefList.get(i);

            for (int j = 0; j < mef.getEstimationAttributeModels().size(); j++) {

                float value = Float.valueOf(mef.getEstimationAttributeModels().get(j).getValue());

                array[j][i] = value;
            }
        }

        float[] medians = new float[first.getEstimationAttributeModels().size()];

        for (int i = 0; i < first.getEstimationAttributeModels().size(); i++) {

            Arrays.sort(array[i]);

            float median;

            // Example: 1, 3, 2 sorts to 1, 2, 3 and gives 2; four values 1, 2, 3, 4 give (3 + 2) /
            // 2 = 2.5.
            if (array[i].length % 2 == 0) {

                median = ((float)array[i][array[i].length/2] + (float)array[i][array[i].length/2 - 1])/2;
            } else {

                median = (float)array[i][array[i].length/2];
            }

            medians[i] = median;
        }



        for (int i = 0; i < mefm.getEstimationAttributeModels().size(); i++) {

            mefm.getEstimationAttributeModels().get(i).setValue(String.valueOf(medians[i]));
        }

        return mefm;
    }

    /**
     * All descriptive fields come from the first gauge, and only the numeric value is the median
     * over all gauges.
     */
    private FacetModel getMedianAverageGaugeFacet(List<FacetModel> gaugeList) {

        GaugeFacetModel gauge = new GaugeFacetModel();

        GaugeFacetModel first = (GaugeFacetModel) gaugeList.get(0);

        gauge.setType(first.getType());
        gauge.setStartAngel(first.getStartAngel());
        gauge.setGaugeAsset(first.getGaugeAsset());
        gauge.setUnit(first.getUnit());
        gauge.setArrowAsset(first.getArrowAsset());
        gauge.setGuest(first.isGuest());
        gauge.setName(first.getName());
        gauge.setDescription(first.getDescription());
        gauge.setScanModel(first.getScanModel());

        float[] array = new float[gaugeList.size()];

        for (int i = 0; i < gaugeList.size(); i++) {

            GaugeFacetModel gf = (GaugeFacetModel) gaugeList.get(i);

            array[i] =  gf.getValue();

        }

        float median;

        Arrays.sort(array);

        if (array.length % 2 == 0) {

            median = ((float)array[array.length/2] + (float)array[array.length/2 - 1])/2;
        } else {

            median = (float)array[array.length/2];
        }

        gauge.setValue(median);

        return gauge;
    }

    /**
     * Same per-position median as the estimation version. The new facet starts from the first
     * facet's items, so all values are read into the matrix before medians overwrite them. Every
     * facet must have at most as many items as the first, and each item value must parse as a
     * float.
     */
    private FacetModel getMedianAverageFoodTableFacet(List<FacetModel> tableList) {

        TableFacetModel tableFacetModel = new TableFacetModel();

        TableFacetModel first = (TableFacetModel) tableList.get(0);

        tableFacetModel.setType(first.getType());
        tableFacetModel.setName(first.getName());
        tableFacetModel.setId(first.getId());
        tableFacetModel.setTableAsterisks(first.getTableAsterisks());
        tableFacetModel.setTableItems(first.getTableItems());

        float[][] array = new float[first.getTableItems().size()][tableList.size()];

        for (int i = 0; i < tableList.size(); i++) {

            TableFacetModel mef = (TableFacetModel) tableList.get(i);

            for (int j = 0; j < mef.getTableItems().size(); j++) {

                float value = Float.valueOf(mef.getTableItems().get(j).getValue());

                array[j][i] = value;
            }
        }

        for (int i = 0; i < first.getTableItems().size(); i++) {

            Arrays.sort(array[i]);

            float median;

            if (array[i].length % 2 == 0) {

                median = ((float)array[i][array[i].length/2] + (float)array[i][array[i].length/2 - 1])/2;
            } else {

                median = (float)array[i][array[i].length/2];
            }

            tableFacetModel.getTableItems().get(i).setValue(""+median);
        }

        return tableFacetModel;
    }

    /**
     * Adds the item values up by position and then divides each sum by the number of table facets.
     * Example: 2, 4 and 6 for one row sum to 12, and 12 / 3 gives 4.
     */
    private FacetModel getAverageFoodTableFacet(List<FacetModel> tableList) {

        TableFacetModel tableFacetModel = new TableFacetModel();

        TableFacetModel first = (TableFacetModel) tableList.get(0);

        tableFacetModel.setType(first.getType());
        tableFacetModel.setName(first.getName());
        tableFacetModel.setId(first.getId());
        tableFacetModel.setTableAsterisks(first.getTableAsterisks());

        for (FacetModel facetModel : tableList) {

            TableFacetModel tff = (TableFacetModel) facetModel;

            for (int i = 0; i < tff.getTableItems().size(); i++) {

                // While the new facet has no items at that position, the else branch adopts the
                // current facet's item list and stops, so that facet's values count once as the
                // starting sums.
                if (tableFacetModel.getTableItems() != null &&
                        tableFacetModel.getTableItems().get(i) != null) {

                    float total = Float.valueOf(tableFacetModel.getTableItems().get(i).getValue());

                    float other = Float.valueOf(tff.getTableItems().get(i).getValue());

                    tableFacetModel.getTableItems().get(i).setValue("" + (total + other));
                } else {

                    tableFacetModel.setTableItems(tff.getTableItems());
                    break;
                }
            }
        }

        for (int i = 0; i < tableFacetModel.getTableItems().size(); i++) {

            float ave = Float.valueOf(tableFacetModel.getTableItems().get(i).getValue())/tableList.size();

            tableFacetModel.getTableItems().get(i).setValue(""+ave);
        }

        return tableFacetModel;
    }

    /**
     * Adds the attribute values up by position. An attribute missing from the result so far is
     * appended from the current facet, so its value becomes the starting sum. Every sum is divided
     * by the total facet count, so an attribute found in only one of two facets comes out halved.
     */
    private FacetModel getAverageMainEstimationFacet(List<FacetModel> mefList) {

        MainEstimationAttributesFacetModel mefm = new MainEstimationAttributesFacetModel();

        MainEstimationAttributesFacetModel first = (MainEstimationAttributesFacetModel) mefList.get(0);

        mefm.setType(first.getType());
        mefm.setImageUrl(first.getImageUrl());

        for (FacetModel facetModel : mefList) {

            MainEstimationAttributesFacetModel mef = (MainEstimationAttributesFacetModel) facetModel;

            for (int i = 0; i < mef.getEstimationAttributeModels().size(); i++) {

                if (mefm.getEstimationAttributeModels() != null &&
                        mefm.getEstimationAttributeModels().size() >= (i + 1) &&
                        mefm.getEstimationAttributeModels().get(i) != null) {

                    float total = Float.valueOf(mefm.getEstimationAttributeModels().get(i).getValue());

                    float other = Float.valueOf(mef.getEstimationAttributeModels().get(i).getValue());

                    mefm.getEstimationAttributeModels().get(i).setValue("" + (total + other));
                } else {

                    mefm.getEstimationAttributeModels().add(mef.getEstimationAttributeModels().get(i));
                }
            }
        }

        for (int i = 0; i < mefm.getEstimationAttributeModels().size(); i++) {

            float ave = Float.valueOf(mefm.getEstimationAttributeModels().get(i).getValue())/mefList.size();

            mefm.getEstimationAttributeModels().get(i).setValue(""+ave);
        }

        return mefm;
    }

    /**
     * Plain arithmetic mean of the gauge values: 10 and 20 give 15. The other fields come from the
     * first gauge.
     */
    private FacetModel getAverageGaugeFacet(List<FacetModel> gaugeList) {

        GaugeFacetModel gaugeFacetModel = new GaugeFacetModel();

        GaugeFacetModel first = (GaugeFacetModel) gaugeList.get(0);

        gaugeFacetModel.setType(first.getType());
        gaugeFacetModel.setStartAngel(first.getStartAngel());
        gaugeFacetModel.setGaugeAsset(first.getGaugeAsset());
        gaugeFacetModel.setUnit(first.getUnit());
        gaugeFacetModel.setArrowAsset(first.getArrowAsset());
        gaugeFacetModel.setGuest(first.isGuest());
        gaugeFacetModel.setName(first.getName());
        gaugeFacetModel.setDescription(first.getDescription());
        gaugeFacetModel.setScanModel(first.getScanModel());

        float total = 0f;

        for (FacetModel facetModel : gaugeList) {

            GaugeFacetModel ga = (GaugeFacetModel) facetModel;

            total += ga.getValue();
        }

        gaugeFacetModel.setValue(total/gaugeList.size());

        return gaugeFacetModel;
    }

    /**
     * Chooses how mergeResults reduces values; only AVERAGE is tested for explicitly.
     */
    public enum Algorithm {

        AVERAGE,
        MEDIAN
    }
}
