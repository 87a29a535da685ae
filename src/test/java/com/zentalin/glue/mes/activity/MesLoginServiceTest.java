/*
 * Runs mes-login-service through the controller and checks the resulting PosUser, the cookie, the
 * plant code and the per-user password failure count. SecurityTestUsers.create seeds each user row
 * before the login. Refused logins do not throw: the controller returns a context whose
 * forwardname is "failure", whose exception carries the reason and which has no PosUser. Most
 * refusals raise the stored failure count, which failCount reads back from the user's row.
 */
package com.zentalin.glue.mes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.security.PosUser;
import com.zentalin.glue.web.security.SecurityTestUsers;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** mes-login-service run by the controller: CheckAuth's rules, CheckUserInfo, CookieMaker, PlantCode. */
public class MesLoginServiceTest {

    /**
     * Used as the end of a user's active dates or as a temporary password's expiry: FUTURE is
     * still valid, PAST is expired.
     */
    static final Timestamp FUTURE = Timestamp.valueOf("2099-01-01 00:00:00");
    static final Timestamp PAST = Timestamp.valueOf("2021-01-01 00:00:00");

    /**
     * Each value is wrapped in a one-element array, as request parameters arrive; it returns the
     * context the controller hands back.
     */
    static PosContext login(String userNo, String password) {
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", "mes-login-service");
        ctx.put("USER_NO", new String[] {userNo});
        ctx.put("USER_PW", new String[] {password});
        ctx.put("language", new String[] {"en"});
        return PosBizProvider.getController().doAction(ctx);
    }

    static int failCount(String userNo) throws Exception {
        // The column comes back as a BigDecimal, so it is narrowed to an int here.
        return ((BigDecimal) SecurityTestUsers.column(userNo, "password_fail_cnt")).intValue();
    }

    @Test
    public void passwordLoginBuildsTheUserCookieAndPlant() throws Exception {
        SecurityTestUsers.create(5101, "T5_SVC", "pw5101", 3, null, null, FUTURE);
        PosContext ctx = login("T5_SVC", "pw5101");
        PosUser user = (PosUser) ctx.get("PosUser");
        assertEquals("T5_SVC", user.getUserID());
        assertEquals(new BigDecimal(5101), user.getUserInfo("USER_ID"));
        assertEquals(Boolean.FALSE, user.getUserInfo("TEMP_PASS_USER"));
        assertEquals(new Locale("en"), user.getLocale());
        assertEquals("MES", ((com.zentalin.glue.web.security.PosMenuIF) user.getMenu().get(0)).getName());
        assertEquals("_mesid", ((Cookie) ctx.get("_mesid")).getName());
        assertEquals("2000", ctx.get("plantCode"));
        // A successful password login leaves the failure count at 0.
        assertEquals(0, failCount("T5_SVC"));
    }

    @Test
    public void temporaryPasswordWorksOnceWithinItsExpiry() throws Exception {
        // The temporary password expires at FUTURE; the first login with it marks TEMP_PASS_USER
        // and clears the expiry column, so a second login with the same password is refused as
        // expired and counted once.
        SecurityTestUsers.create(5102, "T5_TEMP", "pw5102", 0, "~@$^!#%&T5102", FUTURE, null);
        PosContext ctx = login("T5_TEMP", "~@$^!#%&T5102");
        assertEquals(Boolean.TRUE, ((PosUser) ctx.get("PosUser")).getUserInfo("TEMP_PASS_USER"));
        assertNull(SecurityTestUsers.column("T5_TEMP", "temporary_expiration_date"));
        ctx = login("T5_TEMP", "~@$^!#%&T5102");
        assertNull(ctx.get("PosUser"));
        assertEquals("failure", ctx.get("forwardname"));
        assertTrue(ctx.getException().getMessage(), ctx.getException().getMessage().startsWith("임시 비밀번호 유효기간이 만료되었습니다."));
        assertEquals(1, failCount("T5_TEMP"));
    }

    @Test
    public void userPastItsActiveDatesIsRefusedAndCounted() throws Exception {
        // The active end date is PAST, so even the correct password is refused and counted.
        SecurityTestUsers.create(5103, "T5_ENDED", "pw5103", 0, null, null, PAST);
        PosContext ctx = login("T5_ENDED", "pw5103");
        assertNull(ctx.get("PosUser"));
        assertTrue(ctx.getException().getMessage(), ctx.getException().getMessage().startsWith("사용 기간이 만료된 사용자입니다."));
        assertEquals(1, failCount("T5_ENDED"));
    }

    @Test
    public void unknownUserIsRefused() throws Exception {
        PosContext ctx = login("T5_NOBODY", "x");
        assertEquals("failure", ctx.get("forwardname"));
        // With no matching user row, the message is compared exactly rather than by prefix.
        assertEquals("사용자 아이디가 존재하지 않습니다.", ctx.getException().getMessage());
    }

    @Test
    public void securityLoginServiceSucceeds() {
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", "securitylogin-service");
        // Success is shown by the absence of any recorded exception.
        assertTrue(PosBizProvider.getController().doAction(ctx).getException() == null);
    }
}
