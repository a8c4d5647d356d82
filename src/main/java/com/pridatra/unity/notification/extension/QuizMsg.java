package com.pridatra.unity.notification.extension;

import com.pridatra.unity.notification.model.MsgInfo;

/**
 * One quiz, as notification_config.json holds it under "quizzes".
 */
public class QuizMsg extends MsgInfo {
}
