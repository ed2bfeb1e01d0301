/*
 * Turns one analysis reply plus its feed entry into the ordered list of facet models to display.
 * The two filling constructors store their inputs and call initFacets once. When the reply carries
 * errors, only an error facet is built, plus a question facet for novelty; otherwise each JSON
 * template in the feed's resultFacets is parsed by ConsumerModelParser, filled from the reply's
 * results or spectrum, and added only if its branch leaves it valid. Failures while parsing or
 * filling are logged to Crashlytics instead of thrown.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.widgets.ScanAttributesFacetModel;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this is the processor model generate from @FeedModel and @AnalyzeResponseModel
 * used to process the data any way we see fit
 */

public class FacetsModel extends BaseModel {

    /**
     * Facets in the order they were added; add skips null.
     */
    private ArrayList<FacetModel> models = new ArrayList<>();
    private String recordId;

    /**
     * Inputs kept for initFacets; scanModel is set only by the three-argument constructor and read
     * only by the ScanAttributesFacet branch.
     */
    private FeedModel feedModel;
    private AnalyzeResponseModel analyzeResponseModel;
    private ScanModel scanModel;

    public FacetsModel() {

    }

    public FacetsModel(FeedModel feedModel, AnalyzeResponseModel analyzeResponseModel) {
        this.feedModel = feedModel;
        this.analyzeResponseModel = analyzeResponseModel;
        initFacets();
    }

    public FacetsModel(FeedModel feedModel, AnalyzeResponseModel analyzeResponseModel, ScanModel scanModel) {
        this.scanModel = scanModel;
        this.feedModel = feedModel;
        this.analyzeResponseModel = analyzeResponseModel;
        initFacets();
    }

    private void initFacets() {
        // Without an analysis reply there is nothing to build, so recordId stays null and the list
        // stays empty.
        if (analyzeResponseModel == null)
            return;
        recordId = analyzeResponseModel.getRecordId();
        // Errors take precedence: when any are present the feed's facet templates are not read at
        // all.
        if (!analyzeResponseModel.getErrors().isEmpty()) {
            // we have an error facet
            ErrorFacetModel model = new ErrorFacetModel();
            // Only the first error string becomes the error type; later errors are ignored.
            model.setErrorType(analyzeResponseModel.getErrors().get(0));
            add(model);

            // A novelty error also adds a question facet tied to the same record id.
            if (model.getErrorType().equals(ErrorFacetModel.NOVELTY)) {
                add(new QuestionFacetModel(recordId));
            }
        } else {
            // parse returned results scans
            try {
                // A null or malformed resultFacets string throws here, inside the outer try, which
                // logs it and leaves the list with no facets.
                JSONArray jsonArray = new JSONArray(feedModel.getResultFacets());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    try {
                        // Each template has its own try, so one that fails to parse, cast or fill
                        // is logged and skipped while later templates still run.
                        FacetModel model = (FacetModel) ConsumerModelParser.getInstance().parse(jsonObject);
                        boolean isValid = true;
                        // isValid starts true; each branch decides whether the filled facet is
                        // kept, and unknown types fall to default and are dropped.
                        switch (model.getType()) {
                            case "MainEstimationAttributesFacet":
                                MainEstimationAttributesFacetModel estimateModel = (MainEstimationAttributesFacetModel) model;
                                isValid = false;
                                // Kept only if at least one attribute finds a result whose
                                // parameter name equals its name; the break takes the first match
                                // per attribute.
                                for (EstimationAttributeModel estimationAttributeModel : estimateModel.getEstimationAttributeModels()) {
                                    for (WidgetOutputResultModel facet : analyzeResponseModel.getFacets()) {
                                        if (facet.getParameterName().equals(estimationAttributeModel.getName())) {

                                            // A value is copied only when it is non-negative and
                                            // not Double.MIN_VALUE; otherwise the template's value
                                            // stays, while label and units are overwritten
                                            // regardless.
                                            if (facet.getValue() != Double.MIN_VALUE && facet.getValue() >= 0) {
                                                estimationAttributeModel.setValue(String.valueOf(facet.getValue()));
                                            }
                                            estimationAttributeModel.setLabel(facet.getLabel());
                                            estimationAttributeModel.setUnits(facet.getUnit());
                                            if (StringUtils.isEmpty(estimationAttributeModel.getLabel()) && StringUtils.isEmpty(estimationAttributeModel.getValue())) {
                                                // Thrown when the attribute ends with neither label
                                                // nor value; the inner catch logs it and this whole
                                                // facet is skipped.
                                                throw new RuntimeException("backend bug!!! should not return facet without values!");
                                            }
                                            isValid = true;
                                            break;
                                        }
                                    }
                                }
                                break;
                            case "MainClassificationAttributesFacet":
                                MainClassificationAttributesFacetModel classificationAttrModel = (MainClassificationAttributesFacetModel) model;
                                isValid = false;
                                for (WidgetOutputResultModel facet : analyzeResponseModel.getFacets()) {
                                    // No break here: every result with the classifier's parameter
                                    // name appends an entry, so two matches give two entries.
                                    if (facet.getParameterName().equals(classificationAttrModel.getClassifierName())) {
                                        ClassificationAttributeResultModel resultModel = new ClassificationAttributeResultModel();
                                        resultModel.setName(facet.getLabel());
                                        resultModel.setText(facet.getText());
                                        resultModel.setImageUrl(facet.getImageUrl());
                                        resultModel.setPageUrl(facet.getInfoPageUrl());
                                        resultModel.setSubtitle(facet.getSubtitle());
                                        classificationAttrModel.getClassificationAttributeModels().add(resultModel);
                                        isValid = true;
                                    }
                                }
                                break;
                            case "FoodTableFacet":
                            case "TableFacet": {
                                TableFacetModel tableModel = (TableFacetModel) model;
                                // Template tables without items get a fresh list so rows can be
                                // appended.
                                if (tableModel.getTableItems() == null) {
                                    tableModel.setTableItems(new ArrayList<TableItemModel>());
                                }
                                isValid = false;
                                // One row per analysis result, whatever its name, with the value
                                // turned into text by String.valueOf and not filtered as in the
                                // estimation branch; an empty result list leaves the table
                                // invalid.
                                for (WidgetOutputResultModel facet : analyzeResponseModel.getFacets()) {
                                    TableItemModel tableItem = new TableItemModel();

                                    tableItem.setName(facet.getParameterName());
                                    tableItem.setValue(String.valueOf(facet.getValue()));
                                    // Empty labels are not copied onto the row.
                                    if (!StringUtils.isEmpty(facet.getLabel())) {
                                        tableItem.setLabel(facet.getLabel());
                                    }

                                    tableItem.setUnit(facet.getUnit());
                                    tableModel.getTableItems().add(tableItem);
                                    isValid = true;
                                }

                            }
                            break;
                            case "ScanAttributesFacet":
                                ScanAttributesFacetModel scanAttributesFacetModel = (ScanAttributesFacetModel) model;
                                // Always kept; the scan is attached only when the three-argument
                                // constructor supplied one.
                                if (scanModel != null) {
                                    scanAttributesFacetModel.setScanModel(scanModel);
                                }
                                isValid = true;
                                break;
                            case "SpectrumFacet":
                                SpectrumFacetModel spectrumFacetModel = (SpectrumFacetModel) model;
                                List<Float> values = analyzeResponseModel.getSpectrum();
                                if (values != null) {
                                    // Copies the spectrum list into an array in iteration order; a
                                    // null list leaves the facet without reflectance, yet it is
                                    // still added since isValid stays true.
                                    Float[] spectrumReflectance = new Float[values.size()];
                                    int counter = 0;
                                    for (Float value : values) {
                                        spectrumReflectance[counter] = value;
                                        counter++;
                                    }
                                    spectrumFacetModel.setSpectrumReflectance(spectrumReflectance);
                                }
                                break;
                            // These types are kept as parsed, with nothing filled in.
                            case "ScanNoteFacet":
                            case "InaccurateAnswerFacet":
                                break;
                            default:
                                isValid = false;
                        }
                        if (isValid)
                            add(model);

                    } catch (Exception e) {
                        // Parse errors, failed casts and the check on empty attributes above all
                        // end here.
                        Crashlytics.logException(e);
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void add(FacetModel model) {
        if (model != null) {
            this.models.add(model);
        }
    }

    public ArrayList<FacetModel> getFacets() {
        return this.models;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
