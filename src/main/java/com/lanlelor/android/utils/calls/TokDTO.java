/*
 * Carries one call's session ID, token, API key, audio-only flag, Parse record and caller.
 */
package com.lanlelor.android.utils.calls;

import com.parse.ParseObject;

public class TokDTO {
    public String sessionId;

    public String token;

    public String apiKey;

    public boolean audioOnly;

    public ParseObject parseObject;

    public String caller;
}
