/*
 * Stand-in for GameCircle's UpdateProgressResponse: the result of updateProgress.
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse {
    public UpdateProgressResponse(boolean error) {
        super(error);
    }
}
