package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * One question of a QuestionsModel. No caller reads anything from it.
 */
public class QuestionModel extends BaseModel {
}
