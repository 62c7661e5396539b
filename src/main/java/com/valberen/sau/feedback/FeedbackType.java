/*
 * Kinds of feedback a record can carry: a download or a result.
 */
package com.valberen.sau.feedback;

public enum FeedbackType {
    DOWNLOAD, RESULT
}
