/*
 * Builds the final contact list from the map. It drops null beans and the user's own number, then
 * sorts so that beans with a uid come before those without, with ties broken by compareByPinyin.
 * Finally it marks each run of adjacent identical names as multiple.
 */
package global.juscall.android.contacts;

import android.text.TextUtils;

import com.cyvabex.cloud.lemon.MtcUeDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SortedLoadTask extends LoadTask {

    public SortedLoadTask(ExpectantLoader loader, Map<String, ExpectantBean> contacts) {
        super(loader, contacts);
    }

    @Override
    List<ExpectantBean> buildList() {
        List<ExpectantBean> list = new ArrayList<>(contacts.size());

        for (Map.Entry<String, ExpectantBean> entry : contacts.entrySet()) {
            ExpectantBean bean = entry.getValue();
            // The number from Mtc_UeDbGetPhone is the user's own, so it is left out of the list.
            if (bean != null && !TextUtils.equals(bean.getAccountId(), MtcUeDb.Mtc_UeDbGetPhone())) {
                list.add(bean);
            }
        }

        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((ExpectantBean) o1, (ExpectantBean) o2);
            }

            public int compareEntries(ExpectantBean o1, ExpectantBean o2) {
                String uid1 = o1.getUid();
                String uid2 = o2.getUid();
                // Example: a bean with uid "u1" sorts before one with a null uid whatever their
                // names; two null uids go on to the pinyin comparison.
                if (uid1 == null && uid2 != null) {
                    // Entries without uid go to the end of the list.
                    return 1;
                } else if (uid1 != null && uid2 == null) {
                    // Entries without uid go to the end of the list.
                    return -1;
                }
                return o1.compareByPinyin(o2);
            }
        });

        int size = list.size();
        // Example: names [Ann, Ann, Bob]. From start 0, equal stops at 2, so indexes 0 and 1 are
        // marked; from start 2, equal is 3 and Bob stays unmarked. Only adjacent names are found,
        // so this relies on the sort.
        for (int start = 0; start < size; ) {
            // Loop from start, find all duplicates.
            String item = list.get(start).getName();
            int equal = start + 1;
            for (; equal < size; equal++) {
                if (!TextUtils.equals(item, list.get(equal).getName())) {
                    break;
                }
            }

            // Interval [start, equal) are items with the same name.
            if (equal > start + 1) {
                // Label all equal items.
                for (int j = start; j < equal; j++) {
                    // Flags are only ever set to true here.
                    list.get(j).setMultiple(true);
                }
            }

            start = equal;
        }

        return list;
    }
}
