/*
 * Binds ContactsFragment's view fields to the views in its inflated layout by id, and routes taps
 * on the invite bar to onInviteFriends. The constructor does the binding and unbind undoes it.
 * Each binding is used once: a second unbind throws.
 */
package global.juscall.android.main;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.resources.R;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class ContactsFragment_ViewBinding implements Unbinder {
  private ContactsFragment target;

  private View inviteFriendsView;

  public ContactsFragment_ViewBinding(final ContactsFragment target, View source) {
    this.target = target;

    // findRequiredView calls throw when the id is missing or the view has the wrong type, naming
    // the field in the message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", FastScrollRecyclerView.class);
    inviteFriendsView = target.mViewInviteFriends = Utils.findRequiredView(source, R.id.invite_friends, "field 'mViewInviteFriends' and method 'onInviteFriends'");
    // The debouncing listener collapses rapid repeated taps, so one burst calls onInviteFriends
    // only once.
    inviteFriendsView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onInviteFriends();
      }
    });
    target.mTvInviteFriends = Utils.findRequiredViewAsType(source, R.id.tv_invite_credits, "field 'mTvInviteFriends'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactsFragment target = this.target;
    // Clearing target first makes a repeated unbind fail here, before anything is nulled a second
    // time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mRefreshLayout = null;
    target.recyclerView = null;
    target.mViewInviteFriends = null;
    target.mTvInviteFriends = null;

    // The listener is removed because it holds the fragment, which would otherwise stay referenced
    // by the view.
    inviteFriendsView.setOnClickListener(null);
    inviteFriendsView = null;
  }
}
