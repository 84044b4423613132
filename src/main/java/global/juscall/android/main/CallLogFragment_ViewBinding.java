/*
 * Connects CallLogFragment's fields to views in the inflated layout and attaches its click
 * handlers: tv_credits calls showWindow, tv_search_contacts calls searchContacts and iv_dialpad
 * calls startDialpadActivity. The three clickable views are kept so that unbind can remove their
 * listeners along with the fragment's field references. Calling unbind a second time throws
 * IllegalStateException, because target is cleared on the first call.
 */
package global.juscall.android.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.resources.R;

import global.juscall.android.widget.LuckyGuyLayout;

public class CallLogFragment_ViewBinding implements Unbinder {
  private CallLogFragment target;

  private View creditsView;

  private View searchContactsView;

  private View dialpadView;

  public CallLogFragment_ViewBinding(final CallLogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the layout; the description names the
    // field and method for that error.
    view = Utils.findRequiredView(source, R.id.tv_credits, "field 'mCredits' and method 'showWindow'");
    target.mCredits = Utils.castView(view, R.id.tv_credits, "field 'mCredits'", TextView.class);
    creditsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showWindow(v);
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tv_search_contacts, "field 'mTvSearchContacts' and method 'searchContacts'");
    target.mTvSearchContacts = Utils.castView(view, R.id.tv_search_contacts, "field 'mTvSearchContacts'", TextView.class);
    searchContactsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.searchContacts();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_dialpad, "field 'mIvDialpad' and method 'startDialpadActivity'");
    target.mIvDialpad = Utils.castView(view, R.id.iv_dialpad, "field 'mIvDialpad'", ImageView.class);
    dialpadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startDialpadActivity();
      }
    });
    target.luckyGuyLayout = Utils.findRequiredViewAsType(source, R.id.layout_lucky_guy, "field 'luckyGuyLayout'", LuckyGuyLayout.class);
  }

  @Override
  public void unbind() {
    CallLogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so any later call reaches the exception above.
    this.target = null;

    target.mCredits = null;
    target.recyclerView = null;
    target.mTvSearchContacts = null;
    target.mIvDialpad = null;
    target.luckyGuyLayout = null;

    // Removing the listeners leaves the views with no handler that refers to the fragment.
    creditsView.setOnClickListener(null);
    creditsView = null;
    searchContactsView.setOnClickListener(null);
    searchContactsView = null;
    dialpadView.setOnClickListener(null);
    dialpadView = null;
  }
}
