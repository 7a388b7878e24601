/*
 * Answers an authentication challenge as a queued task: execute hands the stored challenge string
 * to the stored Authentication and returns null on success.
 */
package com.calroto.sdk.session.tasks;

import com.calroto.execution.tasks.ParamTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.auth.Authentication;

public class ChallengeAnswerTask extends ParamTask<ChallengeAnswerTask.ChallengeParams, Void> {
    public ChallengeAnswerTask(ParamTask.Queue taskQueue, ChallengeParams params) {
        super(taskQueue, params);
    }

    @Override
    protected Void execute(ChallengeParams challengeParams) {
        try {
            challengeParams.authentication.answerChallenge(challengeParams.challenge);
            return null;
        } catch (Exception e) {
            // Any exception from answerChallenge becomes a LayerException of type UNKNOWN with a
            // fixed message, so callers see one failure type.
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not answer challenge", e);
        }
    }

    public static class ChallengeParams {
        private final Authentication authentication;
        private final String challenge;

        public ChallengeParams(Authentication authentication, String challenge) {
            this.authentication = authentication;
            this.challenge = challenge;
        }
    }
}
