/*
 * Shows a full-screen picker of country calling codes, with a search box and three fixed shortcut
 * rows above the list. Construction loads the entries from a string-array resource into countries,
 * copies them into shownCountries and shows the dialog at once. Typing refilters shownCountries
 * and refreshes the adapter, which reads that list directly. Each exit dismisses the dialog and
 * calls notifyLoginDialogShow on the listener. A pick first reports the code and name through
 * onCountryPicked; the back button reports nothing.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbezo.gp.listener.CountryPickListener;
import com.zalbezo.gp.utils.MResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选择国家/地区区号
 * country_code_list 每项格式："国家名,区号"，如 "Japan,81"
 */
public class CountryCodeDialog implements View.OnClickListener {
    private Activity activity;
    private Dialog dialog;
    private CountryPickListener listener;
    private EditText searchInput;
    private ImageView clearButton;
    private ImageView backButton;
    private ListView countryList;
    private CountryAdapter adapter;
    // 全部国家 {名称, 区号}
    private List<String[]> countries = new ArrayList<String[]>();
    // 搜索后显示的国家
    private List<String[]> shownCountries = new ArrayList<String[]>();

    public CountryCodeDialog(Activity activity, CountryPickListener listener) {
        this.activity = activity;
        this.listener = listener;
        loadCountries();
        showDialog();
    }

    private void loadCountries() {
        String[] items = activity.getResources().getStringArray(MResource.getIdByName(activity, "array", "country_code_list"));
        for (String item : items) {
            // lastIndexOf keeps any comma inside the name, so "Korea, Republic of,82" splits into
            // "Korea, Republic of" and "82"; an item with no comma, or only a leading one, gives
            // split <= 0 and is skipped.
            int split = item.lastIndexOf(',');
            if (split > 0) {
                countries.add(new String[]{item.substring(0, split).trim(), item.substring(split + 1).trim()});
            }
        }
        // The list starts unfiltered, matching the empty search box.
        shownCountries.addAll(countries);
    }

    public void showDialog() {
        dialog = new Dialog(activity,
                MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource
                .getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "coogame_country"));
        // Not cancelable, so the back key does not close it; the im_are_back button is the way out
        // that also tells the listener.
        dialog.setCancelable(false);

        backButton = (ImageView) dialog.findViewById(MResource.getIdByName(activity, "id", "im_are_back"));
        searchInput = (EditText) dialog.findViewById(MResource.getIdByName(activity, "id", "country_et_search"));
        clearButton = (ImageView) dialog.findViewById(MResource.getIdByName(activity, "id", "country_iv_cleartext"));
        countryList = (ListView) dialog.findViewById(MResource.getIdByName(activity, "id", "country_lv_list"));

        //常用国家
        View head = View.inflate(activity, MResource.getIdByName(activity, "layout", "coogame_country_head"), null);
        head.findViewById(MResource.getIdByName(activity, "id", "country_name1")).setOnClickListener(this);
        head.findViewById(MResource.getIdByName(activity, "id", "country_name2")).setOnClickListener(this);
        head.findViewById(MResource.getIdByName(activity, "id", "country_name3")).setOnClickListener(this);
        // The header rows occupy list position 0 and are handled by onClick, not by the item
        // listener.
        countryList.addHeaderView(head);

        adapter = new CountryAdapter();
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // With a header present, position 0 returns the header's data, which is not a
                // String[]; the check skips it, so the cast below only sees list entries.
                if (item instanceof String[]) {
                    pick(((String[]) item)[1], ((String[]) item)[0]);
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText("") from the clear button, which
                // restores the full list and hides that button.
                filter(s.toString().trim());
            }
        });
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        dialog.show();
    }

    private void filter(String text) {
        // Names match case-insensitively anywhere, codes only as a prefix: "jap" finds Japan,81 by
        // name, "8" finds it by code, and an empty key matches every entry because contains("") is
        // true.
        String key = text.toLowerCase(Locale.ROOT);
        shownCountries.clear();
        for (String[] country : countries) {
            if (country[0].toLowerCase(Locale.ROOT).contains(key) || country[1].startsWith(key)) {
                shownCountries.add(country);
            }
        }
        // The text arrives already trimmed, so input of only spaces keeps the clear button hidden.
        clearButton.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void pick(String code, String country) {
        // Dismisses first, so the picker is already closed when the listener runs.
        dialog.dismiss();
        listener.onCountryPicked(code, country);
        listener.notifyLoginDialogShow();
    }

    @Override
    public void onClick(View v) {
        // Each click resolves ids by name and compares them in turn; a view matching none of them
        // does nothing.
        if (v.getId() == MResource.getIdByName(activity, "id", "im_are_back")) {
            dialog.dismiss();
            listener.notifyLoginDialogShow();
        } else if (v.getId() == MResource.getIdByName(activity, "id", "country_iv_cleartext")) {
            searchInput.setText("");
        } else if (v.getId() == MResource.getIdByName(activity, "id", "country_name1")) {
            pickHead(v, "tv_name1", "country_number1");
        } else if (v.getId() == MResource.getIdByName(activity, "id", "country_name2")) {
            pickHead(v, "tv_name2", "country_number2");
        } else if (v.getId() == MResource.getIdByName(activity, "id", "country_name3")) {
            pickHead(v, "tv_name3", "country_number3");
        }
    }

    private void pickHead(View row, String nameId, String numberId) {
        TextView name = (TextView) row.findViewById(MResource.getIdByName(activity, "id", nameId));
        TextView number = (TextView) row.findViewById(MResource.getIdByName(activity, "id", numberId));
        // The shortcut rows show codes with a plus sign, such as "+81", which is stripped to "81"
        // so that header and list picks report the same form.
        pick(number.getText().toString().replace("+", "").trim(), name.getText().toString().trim());
    }

    private class CountryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownCountries.size();
        }

        @Override
        public Object getItem(int position) {
            return shownCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(activity, MResource.getIdByName(activity, "layout", "coogame_country_item"), null);
            }
            TextView catalog = (TextView) convertView.findViewById(MResource.getIdByName(activity, "id", "country_catalog"));
            TextView name = (TextView) convertView.findViewById(MResource.getIdByName(activity, "id", "country_name"));
            TextView number = (TextView) convertView.findViewById(MResource.getIdByName(activity, "id", "country_number"));
            String[] country = shownCountries.get(position);
            //首字母分组，每组第一项显示字母
            String letter = letterOf(country[0]);
            // A row shows a letter heading only when it is the first row or its letter differs
            // from the row above: after India, Japan shows J and a following Jordan shows none.
            // The groups are clean only if the resource is sorted by name, and they follow the
            // filtered list.
            if (position == 0 || !letter.equals(letterOf(shownCountries.get(position - 1)[0]))) {
                catalog.setText(letter);
                catalog.setVisibility(View.VISIBLE);
            } else {
                catalog.setVisibility(View.GONE);
            }
            name.setText(country[0]);
            number.setText("+" + country[1]);
            return convertView;
        }

        private String letterOf(String name) {
            // An empty name gives an empty heading instead of failing in substring.
            return name.length() > 0 ? name.substring(0, 1).toUpperCase(Locale.ROOT) : "";
        }
    }
}
