/*
 * Serializable, read-only record of a question, the action taken for it and an optional
 * description. All three are set once in the constructor.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class History implements Serializable {
    private static final long serialVersionUID = 5792185270522564056L;
    private String question;
    private String action;
    private String description;

    /**
     * Only question and action are validated; description may be null or empty.
     */
    public History(String question, String action, String description) {
        if (question == null || question.length() == 0) {
            throw new IllegalArgumentException("question is null or empty");
        }

        if (action == null || action.length() == 0) {
            throw new IllegalArgumentException("action is null or empty");
        }

        this.question = question;
        this.action = action;
        this.description = description;
    }

    public String getQuestion() {
        return this.question;
    }

    public String getAction() {
        return this.action;
    }

    public String getDescription() {
        return this.description;
    }
}
