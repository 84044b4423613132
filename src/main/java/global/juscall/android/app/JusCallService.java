/*
 * Sticky service returned by JusCallApplication; it adds nothing to JStickyService.
 */
package global.juscall.android.app;

import com.cyvabex.app.JStickyService;

public class JusCallService extends JStickyService
{
}
