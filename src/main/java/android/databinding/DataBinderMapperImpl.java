/*
 * Links layout resource ids and root-view tag strings to the generated binding classes for five
 * layouts. getDataBinder switches on a layout id, then checks the root view's tag to choose which
 * binding class to construct. getLayoutId does the reverse lookup, from a tag back to a layout id.
 * convertBrIdToString turns a numeric id into a name by indexing the static key array in
 * InnerBrLookup, which is the only shared state.
 */
package android.databinding;

import android.view.View;

import com.alrolia.R;
import com.alrolia.databinding.ChatItemMeBinding;
import com.alrolia.databinding.ChatItemSomeoneBinding;
import com.alrolia.databinding.FragmentChatBinding;
import com.alrolia.databinding.FragmentFileDetailFragmentMaterialBindingImpl;
import com.alrolia.databinding.FragmentFileDetailFragmentMaterialBindingLandImpl;
import com.alrolia.databinding.FragmentFileDetailFragmentMaterialBindingSw600dpLandImpl;
import com.alrolia.databinding.FragmentThumbBinding;

class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {
  }

  /**
   * For a known layout id, a null tag throws RuntimeException and a tag that matches none of that
   * layout's strings throws IllegalArgumentException. A layout id outside the switch falls through
   * and returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    switch(layoutId) {
      case  R.layout.chat_item_me: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/chat_item_me_0".equals(tag)) {
          return new ChatItemMeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for chat_item_me is invalid. Received: " + tag);
      }
      case  R.layout.chat_item_someone: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/chat_item_someone_0".equals(tag)) {
          return new ChatItemSomeoneBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for chat_item_someone is invalid. Received: " + tag);
      }
      case  R.layout.fragment_chat: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_chat_0".equals(tag)) {
          return new FragmentChatBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_chat is invalid. Received: " + tag);
      }
      // This layout has three accepted tags, one for each of the layout, layout-land and
      // layout-sw600dp-land folders, and each builds a different binding class. For example, a
      // root tagged "layout-land/fragment_file_detail_fragment_material_0" gets
      // FragmentFileDetailFragmentMaterialBindingLandImpl.
      case  R.layout.fragment_file_detail_fragment_material: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_file_detail_fragment_material_0".equals(tag)) {
          return new FragmentFileDetailFragmentMaterialBindingImpl(bindingComponent, view);
        }
        if ("layout-land/fragment_file_detail_fragment_material_0".equals(tag)) {
          return new FragmentFileDetailFragmentMaterialBindingLandImpl(bindingComponent, view);
        }
        if ("layout-sw600dp-land/fragment_file_detail_fragment_material_0".equals(tag)) {
          return new FragmentFileDetailFragmentMaterialBindingSw600dpLandImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_file_detail_fragment_material is invalid. Received: " + tag);
      }
      case  R.layout.fragment_thumb: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_thumb_0".equals(tag)) {
          return new FragmentThumbBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_thumb is invalid. Received: " + tag);
      }
    }
    return null;
  }

  /**
   * This multi-view overload returns null for every layout id, so none of these layouts can be
   * bound from a views array.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    return null;
  }

  /**
   * Returns 0 for a null tag or any tag not listed here, so callers must treat 0 as "no layout".
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The switch only narrows by String.hashCode; each case then confirms with equals, because
    // different strings can share a hash. On a mismatch, break leads to the final return 0.
    final int code = tag.hashCode();
    switch(code) {
      case 193368921: {
        if(tag.equals("layout/chat_item_someone_0")) {
          return R.layout.chat_item_someone;
        }
        break;
      }
      // The three fragment_file_detail_fragment_material tags, here and in the next two cases, all
      // map to the same layout id.
      case -413279297: {
        if(tag.equals("layout-sw600dp-land/fragment_file_detail_fragment_material_0")) {
          return R.layout.fragment_file_detail_fragment_material;
        }
        break;
      }
      case 1631263069: {
        if(tag.equals("layout/fragment_thumb_0")) {
          return R.layout.fragment_thumb;
        }
        break;
      }
      case -1441914770: {
        if(tag.equals("layout-land/fragment_file_detail_fragment_material_0")) {
          return R.layout.fragment_file_detail_fragment_material;
        }
        break;
      }
      case -1976695950: {
        if(tag.equals("layout/fragment_file_detail_fragment_material_0")) {
          return R.layout.fragment_file_detail_fragment_material;
        }
        break;
      }
      case -1265947405: {
        if(tag.equals("layout/fragment_chat_0")) {
          return R.layout.fragment_chat;
        }
        break;
      }
      case -533392813: {
        if(tag.equals("layout/chat_item_me_0")) {
          return R.layout.chat_item_me;
        }
        break;
      }
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    // Ids index sKeys directly. With the three entries below, id 1 gives "file", while -1 or 3
    // give null.
    if (id < 0 || id >= InnerBrLookup.sKeys.length) {
        return null;
    }
    return InnerBrLookup.sKeys[id];
  }

  /**
   * Each array index is the numeric id that convertBrIdToString looks up. Index 0 is "_all", so
   * adding a name means appending it at its own id's position.
   */
  private static class InnerBrLookup {
    static String[] sKeys = new String[]{
      "_all"
          ,"file"
          ,"message"
          };
  }
}
