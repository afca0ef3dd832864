/*
 * Maps layout resource ids to their generated binding classes for the data binding runtime. A
 * static table turns each layout id into a local index from 1 to 13. The single-view getDataBinder
 * uses that index to pick a case, checks the root view's tag against the exact expected string and
 * only then builds the binding. Layout ids missing from the table give null. collectDependencies
 * hands back the base adapters mapper as the one other mapper to consult.
 */
package com.galbedex.devicehelper;

import databinding.ActivityDemotionBindingImpl;
import databinding.ActivityDemotionReceiverBindingImpl;
import databinding.ActivityHandOptionsBindingImpl;
import databinding.ActivityKeyLockModeBindingImpl;
import databinding.ActivityMainBindingImpl;
import databinding.ActivityReceiverSettingsBindingImpl;
import databinding.ActivityRemoteControlSettingBindingImpl;
import databinding.ActivityRudderQuantityBindingImpl;
import databinding.ActivitySnBindingImpl;
import databinding.ActivityUpdateControlBindingImpl;
import databinding.ActivityUpdateReceiverBindingImpl;
import databinding.ActivityBlendBindingImpl;
import databinding.LayoutSignseekbarBindingImpl;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Each value is the case number used in the switch below, starting at 1 because
   * SparseIntArray.get returns 0 for a missing key. The capacity of 13 equals the number of
   * entries.
   */
  public static final SparseIntArray layoutIds = new SparseIntArray(13);

  static {
    // Indices follow the alphabetical order of the layout names. A new layout needs both an entry
    // here and a matching switch case.
    layoutIds.put(R.layout.activity_blend, 1);
    layoutIds.put(R.layout.activity_demotion, 2);
    layoutIds.put(R.layout.activity_demotion_receiver, 3);
    layoutIds.put(R.layout.activity_hand_options, 4);
    layoutIds.put(R.layout.activity_key_lock_mode, 5);
    layoutIds.put(R.layout.activity_main, 6);
    layoutIds.put(R.layout.activity_receiver_settings, 7);
    layoutIds.put(R.layout.activity_remote_control_setting, 8);
    layoutIds.put(R.layout.activity_rudder_quantity, 9);
    layoutIds.put(R.layout.activity_sn, 10);
    layoutIds.put(R.layout.activity_update_control, 11);
    layoutIds.put(R.layout.activity_update_receiver, 12);
    layoutIds.put(R.layout.layout_signseekbar, 13);
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An id that was never put in the table reads as 0, fails the check below and falls through to
    // return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read from the root view that was passed in. A missing tag is an error for any
      // known layout, before its case is even chosen.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // The tag must equal this exact string. Any other value throws IllegalArgumentException,
          // with the received tag in the message.
          if ("layout/activity_blend_0".equals(tag)) {
            return new ActivityBlendBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_blend is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_demotion_0".equals(tag)) {
            return new ActivityDemotionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_demotion is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/activity_demotion_receiver_0".equals(tag)) {
            return new ActivityDemotionReceiverBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_demotion_receiver is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/activity_hand_options_0".equals(tag)) {
            return new ActivityHandOptionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_hand_options is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/activity_key_lock_mode_0".equals(tag)) {
            return new ActivityKeyLockModeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_key_lock_mode is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/activity_receiver_settings_0".equals(tag)) {
            return new ActivityReceiverSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_receiver_settings is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/activity_remote_control_setting_0".equals(tag)) {
            return new ActivityRemoteControlSettingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_remote_control_setting is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/activity_rudder_quantity_0".equals(tag)) {
            return new ActivityRudderQuantityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_rudder_quantity is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/activity_sn_0".equals(tag)) {
            return new ActivitySnBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_sn is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/activity_update_control_0".equals(tag)) {
            return new ActivityUpdateControlBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_update_control is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/activity_update_receiver_0".equals(tag)) {
            return new ActivityUpdateReceiverBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_update_receiver is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/layout_signseekbar_0".equals(tag)) {
            return new LayoutSignseekbarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_signseekbar is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids that are not in the table.
    return null;
  }

  /**
   * For a known layout, the multi-view variant only checks that the first view has a tag, then
   * returns null. An empty array returns null at once.
   */
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Returns a list holding one mapper, the base adapters one.
   */
  @Override
  public final List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
