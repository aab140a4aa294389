/*
 * Supplies the rows of a navigation drawer list: two fixed sort rows ("Due Date" and "Class") at
 * positions 0 and 1, followed by course rows whose text has the form "name~color". The selected
 * row is kept both as a position (currSelected) and as an item id (currID), so the selection can
 * be found again after a drag reorders the list. Dragging is limited to course rows. Each move
 * writes the new course order to the current Parse user's "Courses" field, saving at once when
 * online and queuing the save when not. Clicks and long clicks on a row are forwarded to the
 * hosting MainActivity.
 */
package change.com.puddl;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuRecyclerAdapter extends RecyclerView.Adapter<DrawerMenuRecyclerAdapter.ItemViewHolder>
        implements DraggableItemAdapter<DrawerMenuRecyclerAdapter.ItemViewHolder> {
    /**
     * Rows 0 and 1 are the sort options and rows from 2 on are courses. The code relies on this
     * layout when it starts its course searches at index 2 and limits dragging.
     */
    private List<DrawerMenuItem> mItems;
    private MainActivity context;
    private boolean draggable = true;
    /**
     * currSelected is a list position. currID is the id of the row at that position, which lets
     * onMoveItem find the selected row again after positions shift.
     */
    private int currSelected, currID;
    /**
     * Holds the holder last passed to setCurrHolder. It is null until the first call.
     */
    private ItemViewHolder currHolder;

    public DrawerMenuRecyclerAdapter(MainActivity context, List<DrawerMenuItem> mItems, RecyclerView rv) {
        this.mItems = mItems;
        // mItems must not be empty, or get(0) throws before any other setup runs.
        this.currID = mItems.get(0).getId();
        this.context = context;
        // The stored sort type picks the starting selection: "Due Date" is row 0 and "Class" is
        // row 1. Any other value is matched, after its first ":", against the name part (before
        // "~") of the course rows. If nothing matches, row 0 stays selected.
        final String sortType = context.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE).getString("SortType", "Due Date");
        if (sortType.equals("Due Date")) {
            currSelected = 0;

        } else if (sortType.equals("Class")) {
            currSelected = 1;
        } else {
            // If there is no ":", indexOf gives -1 and the whole string is used. For example,
            // "Class:Math" gives "Math", which matches the row "Math~#3F51B5".
            String classString = sortType.substring(sortType.indexOf(":") + 1);
            // The search starts at 2 so that neither sort row can be matched as a course.
            for (int i = 2; i < mItems.size(); i++) {
                DrawerMenuItem item = mItems.get(i);
                if (item.getText().startsWith(classString + "~")) {
                    // setCurrSelected also records currID and refreshes both the old and the new
                    // row.
                    setCurrSelected(i);
                    break;
                }
            }
        }
        // Stable ids come from getItemId, which returns each DrawerMenuItem's own id, so those ids
        // need to be distinct across rows.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = context.getLayoutInflater();
        View mainGroup = inflater.inflate(R.layout.drawer_menu_item, null, false);
        ItemViewHolder holder = new ItemViewHolder(mainGroup);
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int i) {
        final DrawerMenuItem item = mItems.get(i);
        String className = "";
        // Course rows show only the part before "~", so "Math~#3F51B5" is shown as "Math". Sort
        // rows have no "~" and are shown whole.
        if (item.getText().contains("~")) {
            className = item.getText().substring(0, item.getText().indexOf("~"));
            viewHolder.tvTitle.setText(className);
        } else {
            className = item.getText();
            viewHolder.tvTitle.setText(className);
        }

        viewHolder.imgIcon.setImageResource(item.getIcon());
        // The full text is kept on the holder so that getClassName and getClassColor can split it
        // later.
        viewHolder.setClassString(item.getText());
        // Only a row with this icon shows its divider. The typeface is loaded from assets each
        // time such a row is bound.
        if (item.getIcon() == R.drawable.ic_book_multiple_grey600_36dp) {
            viewHolder.divider.setVisibility(View.VISIBLE);
            Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
            viewHolder.dividerText.setTypeface(myTypeFace);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }
        // The two sort rows never show a drag handle. The delete control is hidden on every bind,
        // whatever the position.
        if (i < 2) {
            viewHolder.dragHandle.setVisibility(View.GONE);
            viewHolder.deleteClass.setVisibility(View.GONE);
        } else {
            viewHolder.deleteClass.setVisibility(View.GONE);
            viewHolder.dragHandle.setVisibility(View.VISIBLE);
        }
        // Holders are reused, so the activated state has to be set or cleared on every bind.
        // Otherwise a recycled row could keep the highlight.
        if (i == currSelected) {
            viewHolder.tvTitle.setActivated(true);
            viewHolder.imgIcon.setActivated(true);
        } else {
            viewHolder.tvTitle.setActivated(false);
            viewHolder.imgIcon.setActivated(false);
        }
    }

    /**
     * The new row is appended with the plain book icon, and the insert notification uses the new
     * last index.
     */
    public void addItem(String item) {
        DrawerMenuItem drawerMenuItem = new DrawerMenuItem();
        drawerMenuItem.setText(item);
        drawerMenuItem.setIcon(R.drawable.ic_book_grey600_36dp);
        mItems.add(drawerMenuItem);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Removes every course row whose name part equals text, or whose whole text equals text. For
     * example, "Math" removes "Math~#3F51B5" but not "Mathematics~#3F51B5". Rows 0 and 1 are never
     * checked.
     */
    public void removeItem(String text) {
        for (int i = 2; i < mItems.size(); i++) {
            if (mItems.get(i).getText().startsWith(text + "~") || mItems.get(i).getText().equals(text)) {
                mItems.remove(i);
                // The next row has moved into i, so i is checked again.
                notifyItemRemoved(i--);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The id is stored first so that later moves can locate this row. Both the new and the
     * previous row are then refreshed so that only the new one is drawn activated.
     */
    public void setCurrSelected(int newCurr) {
        currID = mItems.get(newCurr).getId();
        int previous = currSelected;
        currSelected = newCurr;
        notifyItemChanged(newCurr);
        notifyItemChanged(previous);
    }

    /**
     * A drag starts only when dragging is enabled, the row is not a sort row, and the touch point
     * lies strictly inside the bounds of the dragClick view.
     */
    @Override
    public boolean onCheckCanStartDrag(ItemViewHolder itemViewHolder, int position, int x, int y) {
        boolean value = false;
        if (draggable) {
            if (!itemViewHolder.tvTitle.getText().toString().equals("Due Date") && !itemViewHolder.tvTitle.getText().toString().equals("Class")) {
                final View dragHandleView = itemViewHolder.dragClick;
                value = x > dragHandleView.getLeft() && x < dragHandleView.getRight() &&
                        y > dragHandleView.getTop() && y < dragHandleView.getBottom();

            }
        }
        return value;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ItemViewHolder itemViewHolder, int position) {
        // The range from 2 to the last index keeps drops away from the sort rows. If building the
        // range throws, null is returned.
        ItemDraggableRange r = null;
        try {
            r = new ItemDraggableRange(2, mItems.size() - 1);
        } catch (Exception e) {
        }
        return r;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {

        // After the move, the selected row is found again by its id, because its position may have
        // shifted. For example, with the selection at 3, moving row 2 to 5 shifts the selection to
        // 2.
        if (fromPosition != toPosition) {
            mItems.add(toPosition, mItems.remove(fromPosition));
            for (int i = 0; i < mItems.size(); i++) {
                DrawerMenuItem item = mItems.get(i);
                if (item.getId() == currID) {
                    setCurrSelected(i);
                    break;
                }
            }
            // Collects the course rows in their new order as full "name~color" strings, skipping
            // the two sort rows.
            ArrayList<String> courses = new ArrayList<String>();
            for (int i = 2; i < mItems.size(); i++) {
                DrawerMenuItem item = mItems.get(i);
                courses.add(item.getText());
            }
            // When online, the save runs in the background right away. When offline,
            // saveEventually queues it and pinning keeps the updated user in the local datastore.
            if (isConnected()) {
                ParseUser.getCurrentUser().put("Courses", courses);
                ParseUser.getCurrentUser().saveInBackground();
            } else {
                ParseUser.getCurrentUser().put("Courses", courses);
                ParseUser.getCurrentUser().saveEventually();
                ParseUser.getCurrentUser().pinInBackground();
            }
            // Sent after the list and the selection are already updated, so any rebinds triggered
            // by it read the new order.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Replaces the list without changing currSelected or currID.
     */
    public void setmItems(List<DrawerMenuItem> mItems) {
        this.mItems = mItems;
        notifyDataSetChanged();
    }

    /**
     * When false, onCheckCanStartDrag refuses every drag.
     */
    public void setDraggable(boolean b) {
        draggable = b;
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * When a different holder becomes current, the previous one gets its delete control hidden,
     * its drag handle shown and its click forwarding restored, and is then rebound. Passing the
     * same holder again only reassigns the field.
     */
    public void setCurrHolder(ItemViewHolder newHolder) {
        if (currHolder != null && !currHolder.equals(newHolder)) {
            currHolder.deleteClass.setVisibility(View.GONE);
            currHolder.dragHandle.setVisibility(View.VISIBLE);
            currHolder.itemView.findViewById(R.id.base).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.registerClickEvent(v);
                }
            });
            notifyItemChanged(currHolder.getPosition());
        }
        this.currHolder = newHolder;

    }

    /**
     * Caches the views of one row. Its base view forwards clicks to registerClickEvent and long
     * clicks to registerLongClickEvent together with this holder.
     */
    public class ItemViewHolder extends AbstractDraggableItemViewHolder {

        protected View itemView;
        protected TintableImageView imgIcon;
        protected View dragHandle;
        protected TextView tvTitle;
        protected View deleteClass;
        protected ImageView check_image;
        protected View mContainer;
        protected View side_bar;
        protected View dragClick;
        protected View divider;
        protected TextView dividerText;
        /**
         * The full row text, set on each bind by onBindViewHolder.
         */
        protected String classString;


        public ItemViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.side_bar = itemView.findViewById(R.id.side_bar);
            this.check_image = (ImageView) itemView.findViewById(R.id.check_picture);
            this.dragHandle = itemView.findViewById(R.id.dragHandle);
            this.dragClick = itemView.findViewById(R.id.dragClick);
            this.mContainer = itemView.findViewById(R.id.base);
            this.dividerText = (TextView) itemView.findViewById(R.id.dividerText);
            this.deleteClass = itemView.findViewById(R.id.deleteClass);
            this.divider = itemView.findViewById(R.id.divider);
            this.imgIcon = (TintableImageView) itemView.findViewById(R.id.img_drawer_menu_item_icon);
            this.tvTitle = (TextView) itemView.findViewById(R.id.tv_drawer_menu_item_text);
            itemView.findViewById(R.id.base).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.registerClickEvent(v);
                }
            });

            itemView.findViewById(R.id.base).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    context.registerLongClickEvent(v, ItemViewHolder.this);
                    // Returning true consumes the long click, so no ordinary click follows it.
                    return true;
                }
            });

        }

        public void setClassString(String c) {
            classString = c;
        }

        /**
         * classString must contain "~". Without it, indexOf returns -1 and substring(0, -1) throws
         * StringIndexOutOfBoundsException.
         */
        public String getClassName() {
            return classString.substring(0, classString.indexOf("~"));
        }

        /**
         * "Math~#3F51B5" gives "#3F51B5". Without a "~", indexOf + 1 is 0 and the whole string is
         * returned.
         */
        public String getClassColor() {
            return classString.substring(classString.indexOf("~") + 1);
        }
    }

}
