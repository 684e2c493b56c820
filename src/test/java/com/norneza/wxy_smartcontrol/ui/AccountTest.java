/*
 * Walks through the start-up, login, registration and password-reset screens against the test
 * server. launch clears the running service, opens the welcome screen, builds the service that
 * welcome asks to start so later checks can read its terminal id, and returns the next screen
 * started once welcome finishes. The saved phone and password decide whether start-up logs in, and
 * a bound device decides between Main and vehicle management. The form tests type into fields,
 * click, then wait for the toast or the screen finish that the server's answer triggers.
 */
package com.norneza.wxy_smartcontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Launches the app as the launcher does, creates the service it starts, and returns the screen it goes on to. */
	private Intent launch() {
		// Clearing the static instance makes this start behave like a cold launch, so welcome has
		// to start the service itself.
		ClientService.service = null;
		WelcomeActivity welcome = open(WelcomeActivity.class);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ClientService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start request, so the service is created here and stored in
		// the shared field that the asserts read.
		service = Robolectric.buildService(ClientService.class, started).create().get();
		waitFor(welcome::isFinishing);
		return nextStarted();
	}

	private void savePassword() {
		server.addAccount(phone, Utils.MD5(PASSWORD));
		// The server account holds the MD5 of the password, while preferences keep it as typed.
		SharepreferenceUtil.setParam(app, "key_id", phone);
		SharepreferenceUtil.setParam(app, "key_password", PASSWORD);
	}

	@Test
	public void startWithSavedPasswordLogsInAndOpensMain() {
		savePassword();
		int terminalId = bindDevice();
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals("登录成功", toast());
		assertEquals(String.valueOf(terminalId), service.getTerminalId());
		String pushId = JPushInterface.getRegistrationID(app);
		assertFalse(pushId.isEmpty());
		// The login request is expected to carry the push registration id in its pushId field.
		assertEquals(pushId, server.lastRequest("/user/login").get("pushId"));
	}

	@Test
	public void startWithoutBoundCarOpensVehicleManageAndWithoutPasswordOpensLogin() {
		savePassword();
		Intent next = launch();
		assertEquals(VehicleManageActivity.class.getName(), next.getComponent().getClassName());
		// On this path, vehicle management is opened with key_int set to 1.
		assertEquals(1, next.getIntExtra("key_int", 0));
		// With the saved password emptied, the second launch does not log in and opens the login
		// screen.
		SharepreferenceUtil.setParam(app, "key_password", "");
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void startGoesToLoginWhenTheDeviceListFailsAfterLogin() throws Exception {
		WelcomeActivity welcome = open(WelcomeActivity.class);
		Handler handler = (Handler) field(welcome, "mHandler");
		// Feeds the welcome handler a failed device-list answer in the shape the request thread
		// posts (17, arg1 -1, failure text), with no server round trip.
		handler.dispatchMessage(handler.obtainMessage(17, -1, 0, "网络连接失败"));
		assertTrue(welcome.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void registerWithSmsCodeCreatesAccount() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.text_regist);
		RegistActivity regist = open(RegistActivity.class, nextStarted());
		// A four-digit number is refused before any request is made, so the toast can be checked
		// at once.
		type(regist, R.id.text_phone, "1390");
		click(regist, R.id.btn_getcode);
		assertEquals("请输入11位手机号码", toast());
		type(regist, R.id.text_phone, phone);
		click(regist, R.id.btn_getcode);
		waitFor(() -> "获取验证码成功".equals(toast()));
		// The code button stays disabled after a successful send.
		assertFalse(regist.findViewById(R.id.btn_getcode).isEnabled());
		type(regist, R.id.text_code, server.lastSmsCode(phone));
		type(regist, R.id.text_password, PASSWORD);
		// A confirmation that differs is refused on confirm with the mismatch toast, and no
		// registration follows yet.
		type(regist, R.id.text_affirm_password, "654321");
		click(regist, R.id.btn_confirm);
		assertEquals("两次输入密码不一样", toast());
		type(regist, R.id.text_affirm_password, PASSWORD);
		click(regist, R.id.btn_confirm);
		waitFor(regist::isFinishing);
		assertEquals("注册成功", toast());
		// The server stores the MD5 of the password that was typed.
		assertEquals(Utils.MD5(PASSWORD), server.password(phone));
	}

	@Test
	public void loginOpensMainWithTheBoundCar() {
		server.addAccount(phone, Utils.MD5(PASSWORD));
		bindDevice();
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.text_phone, phone);
		type(login, R.id.text_password, PASSWORD);
		click(login, R.id.btn_confirm);
		waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("登录成功", toast());
		assertEquals(PASSWORD, SharepreferenceUtil.getParam(app, "key_password", ""));
	}

	@Test
	public void loginShowsHidesPasswordClearsPhoneAndRefusesShortPhone() {
		LoginActivity login = open(LoginActivity.class);
		EditText password = login.findViewById(R.id.text_password);
		type(login, R.id.text_password, PASSWORD);
		// Each click toggles the field: the first click shows the text, and the second hides it
		// again.
		click(login, R.id.img_invisible);
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		click(login, R.id.img_invisible);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		// A seven-digit number makes the clear icon visible, and it is still refused on confirm.
		type(login, R.id.text_phone, "1390000");
		assertEquals(View.VISIBLE, login.findViewById(R.id.iv_clear).getVisibility());
		click(login, R.id.btn_confirm);
		assertEquals("请输入正确的手机号码!", toast());
		click(login, R.id.iv_clear);
		assertEquals("", text(login, R.id.text_phone));
		assertEquals(View.INVISIBLE, login.findViewById(R.id.iv_clear).getVisibility());
	}

	@Test
	public void forgottenPasswordIsResetWithSmsCode() {
		server.addAccount(phone, Utils.MD5(PASSWORD));
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.text_forget);
		ResetPasswordActivity reset = open(ResetPasswordActivity.class, nextStarted());
		type(reset, R.id.text_phone, phone);
		click(reset, R.id.btn_getcode);
		waitFor(() -> "获取验证码成功".equals(toast()));
		// A two-digit code is refused with a toast right after the click, even though the
		// passwords match.
		type(reset, R.id.text_code, "12");
		type(reset, R.id.text_password, "abcdef");
		type(reset, R.id.text_affirm_password, "abcdef");
		click(reset, R.id.btn_confirm);
		assertEquals("请输入正确的验证码!", toast());
		type(reset, R.id.text_code, server.lastSmsCode(phone));
		click(reset, R.id.btn_confirm);
		waitFor(reset::isFinishing);
		assertEquals("重置密码成功", toast());
		assertEquals(Utils.MD5("abcdef"), server.password(phone));
	}
}
