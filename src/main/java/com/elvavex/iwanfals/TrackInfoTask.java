package com.elvavex.iwanfals;

import android.os.AsyncTask;

/**
 * The common type of the screens' track-info lookups (tags of a file, or a stream server's
 * status), so one field can hold and cancel whichever runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
