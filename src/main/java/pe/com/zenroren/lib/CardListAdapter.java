/*
 * Binds saved card tokens to ListView rows built in code, each a RelativeLayout with a radio
 * button showing the alias and last four digits, and a trash icon on the right. One
 * selectedPosition field shared by all rows decides which radio is checked and which row shows the
 * trash icon. Checking a radio stores its row, calls notifyDataSetChanged so every row rebinds,
 * and reports the card to the registered listener. Tapping the trash reports that card for
 * deletion. Rows are recycled, so each bind rewrites the position tags that the click handlers
 * read.
 */
package pe.com.zenroren.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import pe.com.zenroren.api.tokenization.model.CardSummaryToken;

public class CardListAdapter extends BaseAdapter {

    /**
     * Fixed child IDs let a recycled row find its radio and trash views again with findViewById,
     * and let the radio be laid out LEFT_OF the trash.
     */
    private static final int RADIO_ID = 1000;
    private static final int TRASH_ID  = 10001;

    public interface CardListItemListener{
        void cardItemSelected(CardSummaryToken cardSelected);
        void cardItemDelete(CardSummaryToken cardToDelete);
    }
    /**
     * May stay null; both callbacks check it before calling.
     */
    private CardListItemListener listener;
    public void setCardListItemListener(CardListItemListener listener){
        this.listener = listener;
    }

    /**
     * INVALID_POSITION means no card is selected.
     */
    private int selectedPosition = ListView.INVALID_POSITION;
    public int getSelectedPosition() {
        return selectedPosition;
    }
    /**
     * Only stores the index; rows show it after the next rebind, such as a notifyDataSetChanged
     * call.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    private ArrayList<CardSummaryToken> cardsList = new ArrayList<>();

    /**
     * Stores the caller's list by reference without refreshing, so the caller triggers the redraw.
     */
    public void setList(ArrayList<CardSummaryToken> list){
        this.cardsList = list;
    }

    @Override
    public int getCount() {
        return this.cardsList.size();
    }

    @Override
    public CardSummaryToken getItem(int position) {
        return this.cardsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Truncates dp times the system display density, for example 24 dp at density 2.0 gives 48 px.
     */
    public int dpToPx(Context ctx, int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioButton rdCard;
        ImageView imvTrash;

        if (convertView == null) {

            convertView = new RelativeLayout(parent.getContext());
            RelativeLayout cardLayout = (RelativeLayout) convertView;

            imvTrash = new ImageView(parent.getContext());

            // The icon is decoded again for every newly created row, and its bitmap size sets the
            // view size.
            byte[] imgIcoTrash = Base64.decode(ZenroRenResources.imgTrash, Base64.DEFAULT);
            Bitmap bitmapIcoTrash = BitmapFactory.decodeByteArray(imgIcoTrash, 0, imgIcoTrash.length);
            RelativeLayout.LayoutParams lpTrash = new RelativeLayout.LayoutParams(
                    ZenroRenPaymentActivity.dpToPx(convertView.getContext(), bitmapIcoTrash.getWidth()),
                    ZenroRenPaymentActivity.dpToPx(convertView.getContext(), bitmapIcoTrash.getHeight()));
            lpTrash.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lpTrash.addRule(RelativeLayout.CENTER_VERTICAL);

            imvTrash.setLayoutParams(lpTrash);
            imvTrash.setImageBitmap(bitmapIcoTrash);
            imvTrash.setId(TRASH_ID);
            imvTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener!=null){
                        // The tag is read at click time, so a recycled row deletes the card it
                        // currently shows.
                        listener.cardItemDelete(cardsList.get((Integer)v.getTag()));
                    }
                }
            });
            cardLayout.addView(imvTrash);

            rdCard = new RadioButton(parent.getContext());
            rdCard.setId(RADIO_ID);
            RelativeLayout.LayoutParams lpCard = new
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpCard.addRule(RelativeLayout.LEFT_OF, TRASH_ID);
            lpCard.addRule(RelativeLayout.CENTER_VERTICAL);
            rdCard.setLayoutParams(lpCard);
            rdCard.setTextColor(Color.BLACK);
            rdCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A rebind that checks the row already selected reports nothing again.
                    if(isChecked && (Integer)buttonView.getTag() != selectedPosition){

                        // Radios sit in separate rows with no RadioGroup, so the refresh below is
                        // what unchecks the previously selected row.
                        selectedPosition = (Integer)buttonView.getTag();

                        notifyDataSetChanged();
                        if(listener!=null){
                            listener.cardItemSelected(cardsList.get(selectedPosition));
                        }
                    }
                }
            });
            cardLayout.addView(rdCard);

        } else {
            // A recycled row already holds its listeners, so only the views are looked up.
            imvTrash = convertView.findViewById(TRASH_ID);
            rdCard = convertView.findViewById(RADIO_ID);
        }

        CardSummaryToken cardSummaryToken = this.getItem(position);

        /** Cards number */
        String cardNumberAux = "0000"+cardSummaryToken.getLast4Digits();
        // Left-pads with zeros and keeps the last four characters, so "7" becomes "00007" and then
        // "0007", while "1234" stays "1234".
        cardNumberAux = cardNumberAux.substring(cardNumberAux.length()-4);

        rdCard.setText(String.format("%s - **%s",cardSummaryToken.getAlias(), cardNumberAux));
        // Both tags must be set on every bind, because listeners created for one position keep
        // serving the view after it is reused.
        rdCard.setTag(position);
        imvTrash.setTag(position);

        if (selectedPosition == position) {
            // The check guards and the listener's own position check stop a rebind from calling
            // notifyDataSetChanged from inside getView.
            if(!rdCard.isChecked())
                rdCard.setChecked(true);
            imvTrash.setVisibility(View.VISIBLE);
        }else{
            if(rdCard.isChecked())
                rdCard.setChecked(false);
            // INVISIBLE keeps the icon's space, so the radio's width is the same in every row.
            imvTrash.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
