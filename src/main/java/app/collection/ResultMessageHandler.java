/*
 * Receives the fragment's result messages, reading msg.what as a PendingAction ordinal and msg.obj
 * as the ApiResult. Each action first checks the cancel signal and the context. It then takes the
 * first element of the result's objects and passes it to that action's callback:
 * ActionEventCallback for 0, then WantlistAdd, Wantlist, CollectionAdd, RemoveFromCollection and
 * FolderId callbacks for 1 to 5. It returns true whenever it finishes without throwing, so the
 * message counts as handled.
 */
package app.collection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import discogs.DiscogsRequests;

import org.json.JSONObject;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public final class ResultMessageHandler implements Handler.Callback {
  public final DiscogsSearchFragment fragment;

  public ResultMessageHandler(DiscogsSearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean handleMessage(@NonNull Message msg) {
    Optional result;
    DiscogsRequests.ApiResult request;
    Object[] resultArray;
    Context context;
    View anchorView;

    int action = msg.what;
    // A what value outside the PendingAction range throws ArrayIndexOutOfBoundsException here,
    // before the switch's default is reached.
    DiscogsSearchFragment.PendingAction pendingAction = DiscogsSearchFragment.PendingAction.values()[action];
    // Dispatches on the ordinal of the pending action.
    switch(pendingAction.ordinal()) {
    case 0:
      // Every case drops the result once the cancel signal has fired or getContext() returns null.
      if(fragment.cancelSignal.isCanceled() || fragment.getContext() == null) break;

      request = (DiscogsRequests.ApiResult)msg.obj;
      resultArray = request != null ? request.objects : null;
      // Null elements are skipped before the first is taken. The result is empty unless that
      // element is a JSONObject that parses into a UserInfo; for example, objects [null,
      // validJson] yields the parsed second element.
      result = Stream.ofNullable(resultArray)
        .withoutNulls()
        .findFirst()
        .select(JSONObject.class)
        .map(ReleaseJsonParser.instance);

      // orElse(null) unwraps the optional, so an empty result or a parser that returned null leads
      // to no callback.
      if(result.orElse(null) != null) new ActionEventCallback(fragment, request).accept(result.orElse(null));
      break;
    case 1:
      if(fragment.cancelSignal.isCanceled()) break;
      context = fragment.getContext();
      if(context == null) break;
      request = (DiscogsRequests.ApiResult)msg.obj;
      anchorView = fragment.getView();
      resultArray = request != null ? request.objects : null;
      // A null request or a null or empty objects array gives an empty result, and then no
      // callback runs.
      result = Stream.ofNullable(resultArray).findFirst();

      if(result.orElse(null) != null) new WantlistAddCallback(fragment, request, anchorView, context).accept(result.orElse(null));
      break;
    case 2:
      if(fragment.cancelSignal.isCanceled()) break;
      context = fragment.getContext();
      if(context == null) break;
      request = (DiscogsRequests.ApiResult)msg.obj;
      anchorView = fragment.getView();
      resultArray = request != null ? request.objects : null;
      result = Stream.ofNullable(resultArray).findFirst();

      if(result.orElse(null) != null) new WantlistCallback(fragment, request, anchorView, context).accept(result.orElse(null));
      break;
    case 3:
      if(fragment.cancelSignal.isCanceled()) break;
      context = fragment.getContext();
      if(context == null) break;
      request = (DiscogsRequests.ApiResult)msg.obj;
      anchorView = fragment.getView();
      resultArray = request != null ? request.objects : null;
      result = Stream.ofNullable(resultArray).findFirst();

      if(result.orElse(null) != null) new CollectionAddCallback(fragment, request, anchorView, context).accept(result.orElse(null));
      break;
    case 4:
      if(fragment.cancelSignal.isCanceled()) break;
      context = fragment.getContext();
      if(context == null) break;
      request = (DiscogsRequests.ApiResult)msg.obj;
      // getView() can be null once the view is gone; RemoveFromCollectionCallback then still
      // updates the adapter but shows no snackbar.
      anchorView = fragment.getView();
      resultArray = request != null ? request.objects : null;
      result = Stream.ofNullable(resultArray).findFirst();

      if(result.orElse(null) != null) new RemoveFromCollectionCallback(fragment, request, anchorView, context).accept(result.orElse(null));
      break;
    case 5:
      if(fragment.cancelSignal.isCanceled()) break;
      context = fragment.getContext();
      if(context == null) break;
      request = (DiscogsRequests.ApiResult)msg.obj;
      // FolderIdCallback shows no snackbar, so this action fetches no view.
      resultArray = request != null ? request.objects : null;
      result = Stream.ofNullable(resultArray).findFirst();

      if(result.orElse(null) != null) new FolderIdCallback(fragment, request, context).accept(result.orElse(null));
      break;
    default:
      throw new IllegalArgumentException();
    }
    return true;
  }
}
