// Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers, legacy Fabric repository, not
// served here). Only the members the app calls; events are logged, nothing is sent.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {

    public SearchEvent putQuery(String query) {
        return put("query", query);
    }
}
