package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;

import java.util.ArrayList;

/**
 * Lists favorite-stop groups or backup files. mDeleteGroup picks the source and behaviour: 0 and 1
 * show groups, with 1 passing true to getFolder. 2 and 3 show backup files. Only mode 2 keeps the
 * per-row delete button.
 */
public class AdaptorFavoriteStopFolderList extends BaseAdapter
{
    ArrayList<FavoriteStop.FavoriteStopFolderInfo> itemInfo;
    Activity activity;
    String mLanguage;
    int mDeleteGroup, mSelectedIndex;
    Context mContext;

    public AdaptorFavoriteStopFolderList( Activity activity, Context context, String language, int deleteGroup ) {
        this.activity = activity;
        this.mContext = context;
        this.mLanguage = language;
        this.mDeleteGroup = deleteGroup;
        // -1 means no row is highlighted.
        this.mSelectedIndex = -1;

        setData();
	    }

    /**
     * Backup entries have only a file name, so it fills both labels and the folder. Their null
     * icon is drawn as no icon.
     */
    public ArrayList<FavoriteStop.FavoriteStopFolderInfo>    getBackupFavoriteStop( ) {
        ArrayList<String>   fileList = FavoriteStop.getFavoriteStopBackupList();
        ArrayList<FavoriteStop.FavoriteStopFolderInfo>    role = new ArrayList<FavoriteStop.FavoriteStopFolderInfo>();

        for ( String fn: fileList ) {
            role.add( new FavoriteStop.FavoriteStopFolderInfo( fn, fn, fn, null ) );
        }
        return role;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex( int index ) {
        mSelectedIndex = index;
    }

	/**
	 * If loading throws, itemInfo keeps its previous value, which is null before the first
	 * success.
	 */
	public void setData() {
        try {
            if ( mDeleteGroup == 2 || mDeleteGroup == 3 ) {
                itemInfo = getBackupFavoriteStop();
            } else {
                itemInfo = FavoriteStop.getFolder( mDeleteGroup == 1 );
            }
        } catch ( Exception ex ) {
        }
	}

	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int arg0) {
        try {
            // Out-of-range positions give null instead of throwing.
            if ( arg0 >= 0 && arg0 < itemInfo.size() ) {
                return itemInfo.get( arg0 );
            }
        } catch ( Exception e ) {
        }
        return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int arg0, View arg1, ViewGroup arg2) {
		LayoutInflater inflater = this.activity.getLayoutInflater();

		ViewHolder holder;
        if ( arg1 == null ) {
            arg1 = inflater.inflate( R.layout.adaptor_favoritestopfolderlist, null);
            holder = new ViewHolder();
            holder.mFavoriteStopFolder = (LinearLayout)arg1.findViewById( R.id.llFavoriteStopFolder );
            holder.mFolderName = (TextView)arg1.findViewById( R.id.tvAdaptorFavoriteStopFolder );
            holder.mImgDelete = ( ImageButton )arg1.findViewById( R.id.imgBtnFavoriteStopFolderDelete );
            holder.mllDelete = (LinearLayout)arg1.findViewById( R.id.llFavoriteStopFolderDelete );
            arg1.setTag( holder );
        } else {
            holder = (ViewHolder)arg1.getTag();
        }

        try {
            final FavoriteStop.FavoriteStopFolderInfo info = itemInfo.get( arg0 );

            // Visibility is never set to VISIBLE here, so mode 2 relies on the layout's own state.
            if ( mDeleteGroup == 1 || mDeleteGroup == 0 || mDeleteGroup == 3 ) {
                holder.mImgDelete.setVisibility( View.GONE );
                holder.mllDelete.setVisibility(View.GONE);
            }

            // The click handler reads its item from this tag, so a recycled row deletes what it
            // currently shows, not what it showed when first inflated.
            holder.mImgDelete.setTag( info );

            holder.mImgDelete.setBackground( null );

            // Any language code starting with "en", in any case, selects the English label;
            // everything else gets the Chinese one.
            if ( mLanguage.toLowerCase().startsWith( "en" ) ) {
                holder.mFolderName.setText( info.getEnglish() );
            } else {
                holder.mFolderName.setText( info.getChinese() );
            }

            // Reset to the unselected colours first, since a recycled view may still carry the
            // highlight.
            holder.mFavoriteStopFolder.setBackgroundColor( Color.parseColor("#ffffff") );
            holder.mFolderName.setTextColor( Color.parseColor("#000000") );
            if ( mSelectedIndex == arg0 ) {
                holder.mFavoriteStopFolder.setBackgroundColor( Color.parseColor("#55aabb") );
                holder.mFolderName.setTextColor( Color.parseColor("#ffffff") );
            }

            // Gravity is reset on every bind for the same reason; only the icon-above arrangement
            // centres it.
            holder.mFolderName.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );

            Integer iconValue = info.getIcon();
            // Resource id 0 makes setCompoundDrawablesWithIntrinsicBounds draw no icon.
            if ( iconValue == null ) iconValue = 0;
            // The icon goes on the left unless in mode 1 with bShowIconOnLeft off, where it sits
            // above the centred text.
            if ( FavoriteStop.bShowIconOnLeft || mDeleteGroup != 1 ) {
                holder.mFolderName.setCompoundDrawablesWithIntrinsicBounds( iconValue.intValue(), 0, 0, 0);
            } else {
                if ( mDeleteGroup == 1 ) {
                    holder.mFolderName.setGravity( Gravity.CENTER );
                }

                holder.mFolderName.setCompoundDrawablesWithIntrinsicBounds( 0, iconValue.intValue(), 0, 0);
            }

            holder.mImgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final FavoriteStop.FavoriteStopFolderInfo fi = (FavoriteStop.FavoriteStopFolderInfo) view.getTag();

                    if ( mDeleteGroup == 0 || mDeleteGroup == 1 ) {
                        new AlertDialog.Builder( mContext )
                                .setTitle(Translation.translation(mLanguage,"刪除常用路線/站牌群組", "Delete Favorite Route/Stop Group"))
                                .setMessage(Translation.translation(mLanguage,"請確認是否要刪除群組及群組內的常用路線/站牌", "Please confirm to delete the favorite route/stop group"))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                FavoriteStop.deleteFolder( fi.getFolder() );

                                                // Reloads rather than removing locally, so the rows
                                                // match what FavoriteStop holds after deleteFolder.
                                                itemInfo = FavoriteStop.getFolder();
                                                notifyDataSetChanged();

                                                FavoriteStop.updateFavoriteStopWidget(mContext);
                                            }
                                        })
                                .setNegativeButton(android.R.string.no, null).show();
                    } else if ( mDeleteGroup == 2 || mDeleteGroup == 3 ) {
                        new AlertDialog.Builder( mContext )
                            .setTitle(Translation.translation(mLanguage,"刪除檔案", "Delete file"))
                            .setMessage(Translation.translation(mLanguage,"請確認是否要刪除檔案", "Please confirm to delete the file"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        FavoriteStop.deleteBackupFile( fi.getFolder() );

                                        itemInfo = getBackupFavoriteStop();
                                        notifyDataSetChanged();
                                    }
                                })
                            .setNegativeButton(android.R.string.no, null).show();
                    }
                }
            });
        } catch ( Exception ex ) {
        }

		return arg1;
	}

    /**
     * Asks for confirmation, then deletes the group at index. An index outside the list throws
     * inside the try, and no dialog appears.
     */
    public void deleteFavoriteStop( int index ) {
        try {
            final FavoriteStop.FavoriteStopFolderInfo fi = itemInfo.get( index );

            new AlertDialog.Builder( mContext )
                    .setTitle(Translation.translation(mLanguage,"刪除常用路線/站牌群組", "Delete Favorite Route/Stop Group"))
                    .setMessage(Translation.translation(mLanguage,"請確認是否要刪除群組及群組內的常用路線/站牌", "Please confirm to delete the favorite route/stop group"))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    FavoriteStop.deleteFolder( fi.getFolder() );

                                    itemInfo = FavoriteStop.getFolder();
                                    // Clear the selection if it now points past the end. With 3
                                    // groups and 2 selected, deleting one leaves size 2, so the
                                    // selection becomes -1.
                                    if ( mSelectedIndex >= itemInfo.size() ) mSelectedIndex = -1;
                                    notifyDataSetChanged();

                                    FavoriteStop.updateFavoriteStopWidget(mContext);
                                }
                            })
                    .setNegativeButton(android.R.string.no, null).show();
        } catch ( Exception ex ) {
        }
    }

    /**
     * moveUpDown 0 moves the row up towards index 0; any other value moves it down. The selection
     * follows the row, and the new order is written with writeGroupOrder. At either end nothing
     * moves, but the list is still notified.
     */
    public void moveFavoriteStop( int index, int moveUpDown ) {
        if ( moveUpDown == 0 ) {
            if ( index > 0 ) {
                FavoriteStop.FavoriteStopFolderInfo   temp = itemInfo.get( index - 1 );
                itemInfo.set( index - 1, itemInfo.get( index ) );
                itemInfo.set( index, temp );
                mSelectedIndex = index - 1;
                FavoriteStop.writeGroupOrder( itemInfo );
            }
        } else {
            if ( index < itemInfo.size() - 1 ) {
                FavoriteStop.FavoriteStopFolderInfo   temp = itemInfo.get( index + 1 );
                itemInfo.set( index + 1, itemInfo.get( index ) );
                itemInfo.set( index, temp );
                mSelectedIndex = index + 1;
                FavoriteStop.writeGroupOrder( itemInfo );
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Sets both labels to text and keeps the folder and icon. Only the in-memory list changes, and
     * notifyDataSetChanged is not called.
     */
    public void setItemText( int index, String text ) {
        if ( index < 0 ) {
            return;
        }

        try {
            FavoriteStop.FavoriteStopFolderInfo   info = itemInfo.get( index );
            FavoriteStop.FavoriteStopFolderInfo   nsInfo = new FavoriteStop.FavoriteStopFolderInfo( text, text, info.getFolder(), info.getIcon() );

            itemInfo.set( index, nsInfo );
        } catch ( Exception ex ) {
        }
    }

    /**
     * Same as setItemText, but replaces the icon resource id.
     */
    public void setItemIcon( int index, int icon ) {
        if ( index < 0 ) {
            return;
        }

        try {
            FavoriteStop.FavoriteStopFolderInfo   info = itemInfo.get( index );
            FavoriteStop.FavoriteStopFolderInfo   nsInfo = new FavoriteStop.FavoriteStopFolderInfo( info.getChinese(), info.getEnglish(), info.getFolder(), icon );

            itemInfo.set( index, nsInfo );
        } catch ( Exception ex ) {
        }
    }

    /**
     * The name serves as both labels and as the folder, and the entry gets FavoriteStop.userIcon.
     * Only the in-memory list changes, without notification.
     */
    public void addNewItem( String name ) {
        try {
            FavoriteStop.FavoriteStopFolderInfo info = new FavoriteStop.FavoriteStopFolderInfo(name, name, name, FavoriteStop.userIcon);
            itemInfo.add(info);
        } catch ( Exception ex ) {
        }
    }

    /**
     * Reloads with the no-argument getFolder whatever mDeleteGroup is.
     */
    public void refresh() {
        try {
            itemInfo = FavoriteStop.getFolder();
            notifyDataSetChanged();
        } catch ( Exception e ) {
        }
    }

    /**
     * Cached child views, stored as the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        LinearLayout mFavoriteStopFolder;
        TextView    mFolderName;
        ImageButton mImgDelete;
        LinearLayout mllDelete;
    }
}
