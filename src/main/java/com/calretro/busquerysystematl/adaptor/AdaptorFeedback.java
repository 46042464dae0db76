package com.calretro.busquerysystematl.adaptor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AdaptorFeedback extends BaseAdapter {
	public ArrayList<FeedbackInfo> 				itemList;
	public HashMap<Integer, ArrayList<FeedbackInfo>>	itemMap = null;
	Activity    activity;
	String      mLanguage;
	Context 	mContext;
	private static String[] 	userColor;
    static {
        // Hex colours without "#", in pairs: even index is the badge background, odd index the
        // text colour, 36 pairs in all. Pair 12 is reserved for entries whose bIsAuthor is "2".
        userColor = new String [] {
				"009B3A", "FFFFFF", "00A1DE", "FFFFFF", "522398", "FFFFFF",
				"62361B", "FFFFFF", "C60C30", "FFFFFF", "E27EA6", "FFFFFF",
				"F9461C", "FFFFFF", "F9E300", "000000", "0078AD", "FFFFFF",
				"00C8FF", "FFFFFF", "0A3C0A", "FFFFFF", "338C26", "FFFFFF",
				"36578C", "FFFFFF", "64D214", "FFFFFF", "94C9FD", "000000",
				"976A0E", "FFFFFF", "991F36", "FFFFFF", "996308", "FFFFFF",
				"9978B8", "FFFFFF", "9EBFE3", "000000", "B085B3", "FFFFFF",
				"B5BA05", "000000", "C30C3E", "FFFFFF", "C4008F", "FFFFFF",
				"D2FF0A", "000000", "DE3B21", "FFFFFF", "E3BA12", "000000",
				"E6B012", "FFFFFF", "E87D0D", "FFFFFF", "F25482", "000000",
				"F57000", "FFFFFF", "F7E017", "000000", "FC8306", "FFFFFF",
				"FF00FF", "FFFFFF", "FF9EC2", "000000", "FFF06E", "000000"
        };
    }
	
	public AdaptorFeedback( Activity activity, Context context, String info, String language ) {
		this.activity = activity;
		this.mLanguage = language;
		this.mContext = context;
		setData( info );
	}

	/**
	 * Each line needs at least six "^@"-separated fields: id (an "AUTHOR@" prefix is dropped),
	 * comment, timestamp, bIsAuthor, feedbackSeq and seq. Shorter lines are skipped. A field that
	 * fails to parse throws out of the loop, keeping the rows already built.
	 */
	public void setData( String info ) {
		itemList = new ArrayList<FeedbackInfo>();
		itemMap = new HashMap<Integer, ArrayList<FeedbackInfo>>();

		try {
			String[] vals = info.split("\n");
			for ( int ii=0; ii<vals.length; ii++ ) {
				String[] nsVals = vals[ii].split("\\^@");
				if ( nsVals.length < 6 ) {
					continue;
				}
				
				String nsDate, nsId, nsTime;
				nsVals[0] = nsVals[0].startsWith("AUTHOR@") ? nsVals[0].substring(7) : nsVals[0];
				nsId = nsVals[0];
				// Expects a "yyyy-MM-dd HH:mm..." timestamp: characters 5 to 9 give "MM-dd" and 11
				// to 15 give "HH:mm". A third field under 16 characters throws.
				nsDate = nsVals[2].substring(5, 10);
				nsTime = nsVals[2].substring(11, 16);
					
				FeedbackInfo both = new FeedbackInfo(Integer.parseInt(nsVals[5]), nsId, nsVals[1], nsDate, nsTime, nsVals[3], Integer.parseInt(nsVals[4]) );
				// feedbackSeq 0 marks a post, filed under its own seq. A reply is filed under the
				// seq it answers.
				if ( both.feedbackSeq == 0 ) {
					ArrayList<FeedbackInfo> old = itemMap.get(both.seq);
					if (old == null) {
						old = new ArrayList<FeedbackInfo>();
						itemMap.put(both.seq, old);
					}
                    old.add(0, both);
				} else {
					ArrayList<FeedbackInfo> old = itemMap.get(both.feedbackSeq);
					if (old == null) {
						old = new ArrayList<FeedbackInfo>();
						itemMap.put(both.feedbackSeq, old);
					}
					old.add(both);
				}
			}

            // Threads are shown in ascending seq order.
            Set<Integer> kks = itemMap.keySet();
            ArrayList<Integer> arrayList = new ArrayList<Integer>(kks);
            Collections.sort(arrayList, new Comparator<Integer>() {

                @Override
                public int compare(Integer p1, Integer p2) {
                    if (p1 > p2){
                        return 1;
                    } else if (p1 < p2){
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

			String last_date0 = "";
            Iterator<Integer> it = arrayList.iterator();
            while (it.hasNext()) {
                Integer ses = it.next();
                ArrayList<FeedbackInfo> a = itemMap.get( ses );
                // "MM-dd HH:mm" strings sort chronologically only within one year, since the year
                // is dropped.
                Collections.sort(a, new Comparator<FeedbackInfo>() {
                    @Override
                    public int compare(FeedbackInfo lhs, FeedbackInfo rhs) {
                        return (lhs.date + " " + lhs.time).compareTo(rhs.date + " " + rhs.time);
                    }
                });
                for ( int kk=0; kk<a.size(); kk++ ) {
					FeedbackInfo fi = a.get( kk );
					// The first row of a thread shows its date unless the previous thread's first
					// row had the same date. Later rows fold the date into time: date "MM-dd" and
					// time "HH:mm" become time "MM-dd HH:mm" with a blank date.
					if ( kk == 0  ) {
						String last_date = fi.date;
						if ( last_date0.equals(last_date) ) {
							fi.date = "";
						}
						last_date0 = last_date;
					} else {
						fi.time = fi.date + " " + fi.time;
						fi.date = "";
					}
					itemList.add(fi);
				}
            }
		} catch (Exception e) {
		}
	}

    /**
     * Flat variant: rows keep input order, and a date is blanked when it equals the previous
     * line's date. It does not fill itemMap.
     */
    public void setData0( String info ) {
        itemList = new ArrayList<FeedbackInfo>();

        try {
            String[] vals = info.split("\n");
            String last_date = "";
            for ( int ii=0; ii<vals.length; ii++ ) {
                String[] nsVals = vals[ii].split("\\^@");
                if ( nsVals.length < 6 ) {
                    continue;
                }

                String nsDate, nsId, nsTime;
                nsVals[0] = nsVals[0].startsWith("AUTHOR@") ? nsVals[0].substring(7) : nsVals[0];
                nsId = nsVals[0];
                nsDate = nsVals[2].substring(5, 10);
                nsTime = nsVals[2].substring(11, 16);


                if ( nsDate.equals(last_date)) {
                    FeedbackInfo fi = new FeedbackInfo(Integer.parseInt(nsVals[5]), nsId, nsVals[1], "",nsTime, nsVals[3], Integer.parseInt(nsVals[4]) );
                    itemList.add(fi);
                } else {
                    itemList.add(new FeedbackInfo(Integer.parseInt(nsVals[5]), nsId, nsVals[1], nsDate, nsTime, nsVals[3], Integer.parseInt(nsVals[4]) ));
                }

                last_date = nsDate;
            }
        } catch (Exception e) {
        }
    }

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return itemList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		LayoutInflater inflater = this.activity.getLayoutInflater();
		
		try {
			FeedbackInfo fi = itemList.get(arg0);
			// A recycled view is reused only for the same seq, because the layout depends on the
			// item. This also keeps holder.item equal to fi for the reads below.
			if ( arg1 != null ) {
				if ( ((ViewHolder)arg1.getTag()).item.seq != fi.seq ) {
					arg1 = null;
				}
			}
			ViewHolder holder;
			if ( arg1 == null ) {
				holder = new ViewHolder();

				String os = Build.VERSION.RELEASE;

				// Replies take the author reply layout when the first entry of their thread, after
				// sorting, has bIsAuthor "1".
				if ( fi.feedbackSeq != 0 ) {
                    ArrayList<FeedbackInfo> a = itemMap.get(fi.feedbackSeq);
                    if ( a != null && a.size() != 0 ) {
                        if ( a.get( 0 ).bIsAuthor.equals("1") ) {
                            arg1 = inflater.inflate( R.layout.adaptor_feedbackresponseitemauthor, null);
                        } else {
                            arg1 = inflater.inflate( R.layout.adaptor_feedbackresponseitem, null);
                        }
                    } else {
                        arg1 = inflater.inflate( R.layout.adaptor_feedbackresponseitem, null);
                    }
				} else if ( fi.bIsAuthor.equals("1") ) {
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
						arg1 = inflater.inflate( R.layout.adaptor_feedbackitemauthoroldversion, null);
					} else {
						arg1 = inflater.inflate( R.layout.adaptor_feedbackitemauthor, null);
					}
				} else {
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
						arg1 = inflater.inflate( R.layout.adaptor_feedbackitemoldversion, null);
					} else {
						arg1 = inflater.inflate( R.layout.adaptor_feedbackitem, null);
					}
				}
				
				holder.mId 		= (TextView)arg1.findViewById(R.id.tvFeedbackUserId);
				holder.mDate 	= (TextView)arg1.findViewById(R.id.tvFeedbackDate);
				holder.mComment = (TextView)arg1.findViewById(R.id.tvFeedbackContext);
				holder.mTime	= (TextView)arg1.findViewById(R.id.tvFeedbackTime);
				holder.item 	= fi;
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder)arg1.getTag();
			}

			holder.mComment.setText(fi.comment);
			holder.mDate.setText(fi.date);
            // Made visible again because a recycled view may have had it hidden.
            holder.mDate.setVisibility( View.VISIBLE );
			if ( fi.date.isEmpty() ) {
                holder.mDate.setVisibility( View.GONE );
			}

            // The badge shows at most the first two characters. An empty id throws at charAt and
            // leaves the row partly bound.
            String nsId = fi.id.length() > 2 ? fi.id.substring(0, 2) : fi.id;
			holder.mId.setText(nsId);
            int cnl;

			if ( holder.item.bIsAuthor.equals("2") ) {
				cnl = 12;
			} else {
				// The colour pair is the first character's code modulo 36, skipping the reserved
				// pair 12. 'A' (65) gives 29, and '0' (48) gives 12, which is moved to 13.
				cnl = nsId.charAt(0) % (userColor.length / 2 );
				if ( cnl == 12 ) {
					cnl = 13;
				}
			}

            // The id badge background must be a GradientDrawable in every layout, or the cast
            // below throws.
            int bk = Color.parseColor( "#" + userColor[ cnl * 2 ] );
            int fc = Color.parseColor( "#" + userColor[ cnl * 2 + 1 ] );

			((GradientDrawable)holder.mId.getBackground()).setColor( bk );
			holder.mId.setTextColor( fc );

			if ( holder.item.bIsAuthor.equals( "1" ) ) {
				holder.mComment.setBackground( activity.getResources().getDrawable(R.drawable.roundcornerfeedbacktextauthor) );
            } else {
				holder.mComment.setBackground( activity.getResources().getDrawable(R.drawable.roundcornerfeedbacktext) );
            }
			// Replies override the default bubble with a reply bubble chosen by the thread's first
			// entry.
			if ( holder.item.feedbackSeq != 0 ) {
				ArrayList<FeedbackInfo> a = itemMap.get( holder.item.feedbackSeq );
				if ( a != null && a.size() > 0 ) {
					if ( a.get( 0 ).bIsAuthor.equals("1") ) {
						holder.mComment.setBackground( activity.getResources().getDrawable(R.drawable.roundcornerfeedbacktextauthorreply) );
					} else {
						holder.mComment.setBackground( activity.getResources().getDrawable(R.drawable.roundcornerfeedbacktextreply) );
					}
				}
			}
			holder.mTime.setText(fi.time);
		} catch ( Exception e ) {
			
		}
		return arg1;
	}
	
	/**
	 * seq identifies the entry. feedbackSeq is 0 for a post, or else the seq of the post it
	 * answers. setData rewrites date and time for display.
	 */
	public class FeedbackInfo {
		public String id;
		public String comment;
		public String date;
		public String time;
		public String bIsAuthor;
		public int seq;
		public int feedbackSeq;
		
		public FeedbackInfo( int seq, String id, String comment, String date, String time, String bIsAuthor, int feedbackSeq ) {
			this.id = id;
			this.comment = comment;
			this.date = date;
			this.time = time;
			this.bIsAuthor = bIsAuthor;
			this.seq = seq;
			this.feedbackSeq = feedbackSeq;
		}
	}
	
    private class ViewHolder {
		TextView mId;
		TextView mDate;
		TextView mComment;
		TextView mTime;
		FeedbackInfo item;
    }
}
