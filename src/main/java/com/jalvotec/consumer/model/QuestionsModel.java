/*
 * Gathers QuestionModel entries in insertion order; getQuestion returns the same live list that
 * add appends to, so changes made through either are shared.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

public class QuestionsModel extends BaseModel {
    private ArrayList<QuestionModel> questionModels = new ArrayList<>();

    public void add(QuestionModel feed) {
        questionModels.add(feed);
    }

    public ArrayList<QuestionModel> getQuestion() {
        return questionModels;
    }

}
