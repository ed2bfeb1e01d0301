/*
 * Shows a yes, no or not-sure question about a scan and a text field asking what item was scanned.
 * setData must run after initFacet has inflated and bound the views; it reads the scan's stored
 * "novelty" attribute and, if there is one, restores the earlier answer and item. Tapping an
 * answer button or submitting the item uploads it through a CPAsyncTask. On success the answer and
 * item are saved together with insertScanAttribute on a plain thread, and view changes are posted
 * to the UI thread only when that insert returns a positive value. The answer starts as NO_ANSWER
 * and goes back to it when an answer upload fails.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AppletInfoActivity;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.QuestionFacetModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFacetView extends BaseFacetView {

    /**
     * Answer codes sent to the server and saved in the "novelty" JSON. handleAnswer switches on
     * the same literal strings, so changing a value here means changing the matching case label
     * too.
     */
    public static final String YES = "yes";
    public static final String NO = "no";
    public static final String DONT_KNOW = "dont_know";
    /**
     * Matches no case in handleAnswer, so with this value the question stays visible.
     */
    public static final String NO_ANSWER = "no_answer";

    /**
     * Set by setData; both server calls send its record id.
     */
    QuestionFacetModel model;
    TypeWriterTextView thanks;
    EditText scannedItem;
    ImageView materialButton;
    /**
     * Supplies the feed id and scan id whose "novelty" attribute is read and written.
     */
    ScanModel scanModel;

    private LinkableTextView textYesScanningInstruction;
    private LinkableTextView textYesCalibration;
    private LinkableTextView textNotSureScanningInstruction;
    private LinkableTextView textNotSureCalibration;
    private LinkableTextView textNoScanningInstruction;
    private Button yes;
    private Button no;
    private Button notSure;
    /**
     * Written by the three buttons before upload, restored from storage, and reset to NO_ANSWER
     * when an answer upload fails.
     */
    private String answer = NO_ANSWER;
    private LinearLayout question;
    private LinearLayout whatItem;
    private LinearLayout whatYes;
    private LinearLayout whatNo;
    private LinearLayout whatNotSure;
    /**
     * Set only when an item is submitted, from the field's text at that moment; getItem returns
     * null until then.
     */
    String item = null;

    public QuestionFacetView(BaseActivity activity, ScanModel scanModel) {
        super(activity);
        this.scanModel = scanModel;
    }

    /**
     * Inflates the layout into this view, then binds all children and listeners; setData depends
     * on this having run.
     */
    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_question_facet, this);
        initUI(context);
    }

    /**
     * Restores an earlier answer from the first "novelty" attribute of this scan. If the JSON has
     * an "item" key, the answer and item are both applied, and the form is locked with a "you
     * scanned" header. Otherwise only the answer is applied, so a stored {"answer":"no"} shows the
     * "no" hint block. Malformed JSON or a missing "answer" key throws JSONException, which is
     * swallowed and leaves the view as inflated.
     */
    private void handleAnsweredQuestion() {
        List<ScanAttributeModel> scanAttributeModels = StorageManager.getStorage(getContext(), ScanStorage.class)
                .getScanAttributes(getContext(), scanModel.getFeedId(), scanModel.getId(), "novelty");
        if (scanAttributeModels != null && !scanAttributeModels.isEmpty()) {
            // If several attributes are stored, only the first one is used.
            ScanAttributeModel scanAttributeModel = scanAttributeModels.get(0);
            try {
                JSONObject jsonObject = new JSONObject(scanAttributeModel.getValue());
                if (jsonObject.has("item")) {
                    answer = jsonObject.getString("answer");
                    scannedItem.setText(jsonObject.getString("item"));
                    handleAnswer();
                    materialButton.setVisibility(GONE);
                    scannedItem.setEnabled(false);
                    TextView header = (TextView) ViewUtils.viewById(this, R.id.itemHeader);
                    header.setText(R.string.novelty_question_you_scanned);
                } else {
                    answer = jsonObject.getString("answer");
                    handleAnswer();
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Binds views and installs listeners. The submit listener is set before scannedItem is bound,
     * which works because the field is read only when the click fires.
     */
    private void initUI(final Context context) {
        thanks = (TypeWriterTextView) findViewById(R.id.thanks);
        materialButton = (ImageView) findViewById(R.id.materialButton);
        materialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty item puts an inline error on the field and sends nothing.
                if (StringUtils.isEmpty(scannedItem.getText().toString())) {
                    scannedItem.setError(getContext().getString(R.string.mandatory_field));
                } else {
                    getActivity().showLoading(true);
                    ServerAsyncTask.execute(new CPAsyncTask(getActivity(), getContext().getString(R.string.failed_to_send_answer_novelty_feedback)) {

                        // Filled from storage so that the JSON saved on success keeps the earlier
                        // answer next to the new item. It stays null when no answer was stored.
                        String answer;
                        Context context;
                        ScanStorage scanStorage;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Copies the typed text into the outer item field before the
                            // background step, so the upload and the saved JSON both use the text
                            // as it was at submission.
                            item = scannedItem.getText().toString();
                            context = QuestionFacetView.this.getContext();
                        }

                        @Override
                        protected BaseServerResponse doInBackground(Void... params) {
                            // Reads the stored answer first so that the attribute written on
                            // success holds both values.
                            scanStorage = StorageManager.getStorage(QuestionFacetView.this.getContext(), ScanStorage.class);
                            List<ScanAttributeModel> scanAttributeModels = scanStorage.
                                    getScanAttributes(context, scanModel.getFeedId(), scanModel.getId(), "novelty");
                            if (scanAttributeModels != null && !scanAttributeModels.isEmpty()) {
                                ScanAttributeModel scanAttributeModel = scanAttributeModels.get(0);
                                try {
                                    JSONObject jsonObject = new JSONObject(scanAttributeModel.getValue());
                                    if (jsonObject.has("answer")) {
                                        answer = jsonObject.getString("answer");
                                    }
                                } catch (JSONException ignored) {
                                }
                            }
                            ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                            // Sends the item for the facet's record id, so model must already be
                            // set by setData.
                            return serverAPI.whatDidYouScan(context, model.getRecordId(), item);
                        }

                        @Override
                        protected void onSuccess(BaseServerResponse baseServerResponse) {
                            // The storage insert runs on a separate thread. Only a positive insert
                            // result leads to a UI update, which is posted back to the UI thread
                            // because Android views may only be changed there.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject result = new JSONObject();
                                    try {
                                        result.put("item", item);
                                        // When answer is null, org.json's put removes the key, so
                                        // the saved JSON then holds only "item". A later
                                        // handleAnsweredQuestion then finds no "answer" and
                                        // restores nothing.
                                        result.put("answer", answer);
                                    } catch (JSONException ignored) {
                                    }
                                    long res = scanStorage.insertScanAttribute(context, scanModel, "novelty", result.toString(), false);
                                    if (res > 0) {
                                        QuestionFacetView.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Locks the form: the submit button is hidden, the
                                                // thanks message is typed out and the field is
                                                // disabled.
                                                materialButton.setVisibility(GONE);
                                                thanks.setVisibility(VISIBLE);
                                                thanks.animateText(QuestionFacetView.this.getContext().getString(R.string.question_facet_thanks));
                                                scannedItem.setEnabled(false);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }

                        @Override
                        protected void onPostExecute() {
                            super.onPostExecute();
                            // Hides the loading indicator that was switched on at click time.
                            QuestionFacetView.this.getActivity().showLoading(false);
                        }
                    });
                }
            }
        });
        scannedItem = (EditText) findViewById(R.id.scannedItem);
        // The keyboard's Done action goes through the same click handler, so validation and upload
        // stay in one place. Other actions return false and keep their default handling.
        scannedItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    materialButton.callOnClick();
                    return true;
                }
                return false;
            }
        });
        question = (LinearLayout) findViewById(R.id.question);
        whatItem = (LinearLayout) findViewById(R.id.whatItem);
        whatYes = (LinearLayout) findViewById(R.id.whatYes);
        whatNo = (LinearLayout) findViewById(R.id.whatNo);
        whatNotSure = (LinearLayout) findViewById(R.id.whatNotSure);
        textYesScanningInstruction = (LinkableTextView) findViewById(R.id.textYesScanningInstruction);
        textYesCalibration = (LinkableTextView) findViewById(R.id.textYesCalibration);
        textNotSureScanningInstruction = (LinkableTextView) findViewById(R.id.textNotSureScanningInstruction);
        textNotSureCalibration = (LinkableTextView) findViewById(R.id.textNotSureCalibration);
        textNoScanningInstruction = (LinkableTextView) findViewById(R.id.textNoScanningInstruction);
        yes = (Button) findViewById(R.id.yes);
        // Each button stores its code before calling handleSelection, because the upload sends
        // whatever the answer field holds.
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answer = YES;
                handleSelection();
            }
        });
        no = (Button) findViewById(R.id.no);
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answer = NO;
                handleSelection();
            }
        });
        notSure = (Button) findViewById(R.id.not_sure);
        notSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answer = DONT_KNOW;
                handleSelection();
            }
        });

        // Must run after yes, no and notSure are bound, since it recolors their backgrounds.
        fixButtonBackgroundForPre21();
        // This link and every link below open the same info screen through showInfoScreen.
        LinkableTextView text = (LinkableTextView) findViewById(R.id.text);
        text.setActionText(context.getString(R.string.question_facet_did_you_scan_link), getResources().getColor(R.color.blue),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoScreen(context);
                    }
                });
        textYesScanningInstruction = (LinkableTextView) findViewById(R.id.textYesScanningInstruction);
        textYesScanningInstruction.setActionText(context.getString(R.string.see_the_scanning_instructions_to_make_sure_you_scanned_correctly_link),
                getResources().getColor(R.color.blue),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoScreen(context);
                    }
                });
        textYesCalibration = (LinkableTextView) findViewById(R.id.textYesCalibration);
        textYesCalibration.setActionText(context.getString(R.string.check_if_scio_needs_calibration_link), getResources().getColor(R.color.blue),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoScreen(context);
                    }
                });
        textNotSureScanningInstruction = (LinkableTextView) findViewById(R.id.textNotSureScanningInstruction);
        textNotSureScanningInstruction.setActionText(context.getString(R.string.see_the_scanning_instructions_to_make_sure_you_scanned_correctly_and_that_the_material_you_scanned_is_supported_link),
                getResources().getColor(R.color.blue),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoScreen(context);
                    }
                });
        textNotSureCalibration = (LinkableTextView) findViewById(R.id.textNotSureCalibration);
        textNotSureCalibration.setActionText(context.getString(R.string.check_if_scio_needs_calibration_link), getResources().getColor(R.color.blue),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoScreen(context);
                    }
                });
        textNoScanningInstruction = (LinkableTextView) findViewById(R.id.textNoScanningInstruction);
        textNoScanningInstruction.setActionText(context.getString(R.string.for_better_results_check_out_the_supported_materials_list_link),
                getResources().getColor(R.color.blue),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoScreen(context);
                    }
                });
    }

    /**
     * Fills the current GradientDrawable of each answer button's StateListDrawable background with
     * the theme's MainBackgroundColor. The casts only work with exactly those drawable types.
     * handleSelected and handleUnselected later replace the backgrounds with other resources.
     */
    private void fixButtonBackgroundForPre21() {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a referenced color resource is followed, so data holds the color
        // value itself.
        getActivity().getTheme().resolveAttribute(R.attr.MainBackgroundColor, typedValue, true);
        int color = typedValue.data;
        GradientDrawable yesStateDrawable = (GradientDrawable) ((StateListDrawable) yes.getBackground()).getCurrent();
        yesStateDrawable.setColor(color);
        GradientDrawable noStateDrawable = (GradientDrawable) ((StateListDrawable) no.getBackground()).getCurrent();
        noStateDrawable.setColor(color);
        GradientDrawable notSureStateDrawable = (GradientDrawable) ((StateListDrawable) notSure.getBackground()).getCurrent();
        notSureStateDrawable.setColor(color);
    }

    /**
     * Takes the current feed from the Repository and opens AppletInfoActivity with the feed's info
     * and a title made of the feed title, a space and the localized info label. If the feed has no
     * info, the tap does nothing.
     */
    private void showInfoScreen(Context context) {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(context, "feed");
        FeedModel.Info infoScreen = feedModel.getInfo(context);
        if (infoScreen != null) {
            Intent intent = new Intent(context, AppletInfoActivity.class);
            intent.putExtra("show_settings", false);
            intent.putExtra("info_text", infoScreen);
            intent.putExtra("title_text", feedModel.getTitle(getContext()) + " " + context.getString(R.string.info_text));
            context.startActivity(intent);
        }
    }

    /**
     * Accepts only a model whose type is "QuestionFacet" and throws IllegalAccessError for any
     * other type. It then restores any saved answer, which needs the views bound in initFacet.
     */
    @Override
    public void setData(FacetModel data) {
        if (!data.getType().equals("QuestionFacet")) {
            throw new IllegalAccessError("Wrong data model: " + data.getType());
        }
        this.model = (QuestionFacetModel) data;
        handleAnsweredQuestion();
    }

    /**
     * Selected style: white text on button_bg.
     */
    private void handleSelected(Button button) {
        button.setTextColor(getContext().getResources().getColor(R.color.white));
        button.setBackgroundResource(R.drawable.button_bg);
    }

    /**
     * Unselected style: button_regular text on button_bg_inverted.
     */
    private void handleUnselected(Button button) {
        button.setTextColor(getContext().getResources().getColor(R.color.button_regular));
        button.setBackgroundResource(R.drawable.button_bg_inverted);
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }

    /**
     * Returns the current answer code. This is NO_ANSWER if nothing was chosen or restored, or if
     * the last answer upload failed.
     */
    public String getAnswer() {
        return answer;
    }

    public String getItem() {
        return item;
    }

    /**
     * Uploads the current answer. The background step first reads any item already saved, so the
     * JSON written on success keeps it. Buttons and hint blocks change only after that save
     * succeeds, so a failed tap leaves the view as it was and sets answer back to NO_ANSWER.
     */
    private void handleSelection() {
        getActivity().showLoading(true);
        ServerAsyncTask.execute(new CPAsyncTask(getActivity(), getContext().getString(R.string.failed_to_send_answer_novelty_feedback)) {
            // Filled only from storage. It stays null when no item was saved, and put then leaves
            // the "item" key out.
            String item = null;
            Context context;
            ScanStorage scanStorage;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                context = QuestionFacetView.this.getContext();
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                scanStorage = StorageManager.getStorage(QuestionFacetView.this.getContext(), ScanStorage.class);
                List<ScanAttributeModel> scanAttributeModels = scanStorage.
                        getScanAttributes(context, scanModel.getFeedId(), scanModel.getId(), "novelty");
                if (scanAttributeModels != null && !scanAttributeModels.isEmpty()) {
                    ScanAttributeModel scanAttributeModel = scanAttributeModels.get(0);
                    try {
                        JSONObject jsonObject = new JSONObject(scanAttributeModel.getValue());
                        if (jsonObject.has("item")) {
                            item = jsonObject.getString("item");
                        }
                    } catch (JSONException ignored) {
                    }
                }
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                // Sends the outer answer field as it is when the background step runs.
                return serverAPI.noveltyFeedback(context, model.getRecordId(), answer);
            }

            @Override
            protected void onSuccess(BaseServerResponse baseServerResponse) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = new JSONObject();
                        try {
                            // For example, tapping yes after the item "apple" was saved stores
                            // JSON holding answer "yes" and item "apple".
                            result.put("answer", answer);
                            result.put("item", item);
                        } catch (JSONException ignored) {
                        }
                        long res = scanStorage.insertScanAttribute(context, scanModel, "novelty", result.toString(), false);
                        // handleAnswer changes view styles and visibility, so it has to run on the
                        // UI thread.
                        if (res > 0) {
                            QuestionFacetView.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleAnswer();
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            protected void onNotSuccess() {
                super.onNotSuccess();
                // Resets the answer so that getAnswer and any later handleAnswer see no answer.
                answer = NO_ANSWER;
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                QuestionFacetView.this.getActivity().showLoading(false);
            }
        });
    }

    /**
     * Styles the chosen button as selected and the other two as unselected. It then hides the
     * question and shows the item prompt and the hint block for that answer. NO_ANSWER, or any
     * other code, matches no case and changes nothing. A null answer would throw
     * NullPointerException in the string switch. This method only ever shows hint blocks and never
     * hides them.
     */
    private void handleAnswer() {
        switch (this.answer) {
            case "yes":
                handleSelected(yes);
                handleUnselected(no);
                handleUnselected(notSure);
                question.setVisibility(GONE);
                whatItem.setVisibility(VISIBLE);
                whatYes.setVisibility(VISIBLE);
                break;
            case "no":
                handleSelected(no);
                handleUnselected(yes);
                handleUnselected(notSure);
                question.setVisibility(GONE);
                whatItem.setVisibility(VISIBLE);
                whatNo.setVisibility(VISIBLE);
                break;
            case "dont_know":
                handleSelected(notSure);
                handleUnselected(no);
                handleUnselected(yes);
                question.setVisibility(GONE);
                whatItem.setVisibility(VISIBLE);
                whatNotSure.setVisibility(VISIBLE);
                break;
        }
        this.invalidate();
    }
}
