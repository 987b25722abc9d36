/*
 * Shows a login form prefilled with stored credentials, checks that both fields are filled, and
 * posts user, password, version and source fields to the login endpoint through the DoLogin task.
 * The login button's label doubles as a busy flag: it is switched to the in-progress text before
 * the request, and every branch of the response handler switches it back. On status 0 the handler
 * saves the profile fields, the token k, the login type and a user type derived from the role into
 * SettingHelper, then opens SelectRoomActivity. Registration is started for a result, and an OK
 * result clears the form and closes this screen.
 */
package com.melmedex.ebanhui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.SettingHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    EditText idEdit;
    EditText passwordEdit;
    TextView btnLoginEbh;
    TextView btnForget;
    TextView btnRegister;
    /**
     * Hold the values taken from the form when login is pressed; the response handler saves these
     * fields rather than rereading the text boxes.
     */
    String userId;
    String userPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        idEdit = (EditText)findViewById(R.id.login_id_edit);
        passwordEdit = (EditText)findViewById(R.id.login_password_edit);
        btnLoginEbh = (TextView)findViewById(R.id.login_btn_ebh);
        btnForget = (TextView)findViewById(R.id.login_btn_forget);
        btnLoginEbh.setOnClickListener(this);
        btnForget.setOnClickListener(this);
        btnRegister = (TextView)findViewById(R.id.login_btn_register);
        btnRegister.setOnClickListener(this);
        userId = SettingHelper.getUserId(this);
        userPassword = SettingHelper.getUserPassword(this);
        // Prefill only when both values were stored; setSelection moves each cursor to the end of
        // its text.
        if(userId!=null&&userPassword!=null){
            idEdit.setText(userId);
            passwordEdit.setText(userPassword);
            idEdit.setSelection(userId.length());
            passwordEdit.setSelection(userPassword.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.login_btn_ebh://登录按钮
                // The label set just below acts as the pending-request flag, so a second tap
                // during a request sends nothing.
                if(btnLoginEbh.getText().toString().equals("正在登录")){
                    showMessage("请勿重复登录");
                    break;
                }
                userId = idEdit.getText().toString();
                userPassword = passwordEdit.getText().toString();
                // Empty input stops here before the label changes, so the button stays usable.
                if(userId==null || userId.equals("")){
                    showMessage("用户名不能为空！");
                    break;
                }
                if(userPassword==null || userPassword.equals("")){
                    showMessage("密码不能为空！");
                    break;
                }
                btnLoginEbh.setText("正在登录");
                ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("user", userId));
                paramList.add(new BasicNameValuePair("passwd", userPassword));
                paramList.add(new BasicNameValuePair("version", "1.9.12"));
                paramList.add(new BasicNameValuePair("from", "2"));
                // Passing the login URL makes DoLogin record type 0.
                DoHttpPostBase loginTask = new DoLogin(this,paramList,"https://api.school-portal.example/login");
                loginTask.execute();
                showMessage("开始登录");
                break;
            case R.id.login_btn_register:
                Intent intent = new Intent(this,RegisterActivity.class);
                // onActivityResult ignores the request code, so any child started for a result
                // that returns RESULT_OK closes the login screen; the forget screen is started
                // without a result.
                startActivityForResult(intent, 0);
                break;
            case R.id.login_btn_forget:
                Intent forgetIntent = new Intent(this,ForgetActivity.class);
                startActivity(forgetIntent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode== Activity.RESULT_OK){
            // The form is cleared before finishing.
            idEdit.setText(null);
            passwordEdit.setText(null);
            finish();
        }
    }

    /**
     * type follows the URL: 0 for the login URL, 1 for the qqlogin URL, and otherwise the default
     * 0; it is saved as the login type on success.
     */
    class DoLogin extends DoHttpPostBase{
        int type;
        public DoLogin(BaseActivity context,ArrayList<NameValuePair> paramList,String url){
            super(context,paramList,url);
            if(url.equals("https://api.school-portal.example/login"))
                type = 0;
            if(url.equals("https://api.school-portal.example/qqlogin"))
                type = 1;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed request shows the network error and resets the label without parsing.
            if(isSucceed()){
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(getResult());
                    int status = jsonObject.getInt("status");
                    // Status 0 means success, 1 wrong credentials, -1 a missing or disabled user;
                    // any other status only resets the label, with no message.
                    switch (status){
                        case 0:
                            LoginActivity.this.showMessage("登录成功");
                            btnLoginEbh.setText("登 录");
                            SettingHelper.setFaceUrl(mContext,jsonObject.getString("face"));
                            SettingHelper.setUserId(mContext,userId);
                            SettingHelper.setUserPassword(mContext, userPassword);
                            SettingHelper.setRealname(mContext,jsonObject.getString("realname"));
                            SettingHelper.setNickname(mContext, jsonObject.getString("nickname"));
                            SettingHelper.setCredit(mContext,jsonObject.getInt("credit"));
                            SettingHelper.setK(mContext,jsonObject.getString("k"));
                            SettingHelper.setLoginType(mContext,type);
                            // Role "t" gives user type 1, and any other role gives 0; for example
                            // "s" gives 0.
                            if(jsonObject.getString("role").equals("t")){
                                SettingHelper.setUserType(mContext, 1);
                            }
                            else{
                                SettingHelper.setUserType(mContext,0);
                            }
                            Intent intent = new Intent(mContext,SelectRoomActivity.class);
                            startActivityAndFinish(intent);
                            break;
                        case 1:
                            LoginActivity.this.showMessage("用户名密码错误，请重新登录");
                            btnLoginEbh.setText("登 录");
                            break;
                        case -1:
                            LoginActivity.this.showMessage("当前用户不存在或已被禁用");
                            btnLoginEbh.setText("登 录");
                            break;
                        default:
                            btnLoginEbh.setText("登 录");
                            break;
                    }
                } catch (JSONException e) {
                    // A JSON error, including a key missing partway through the success branch,
                    // also lands here, and settings saved before that key stay saved.
                    LoginActivity.this.showMessage("网络错误，请重新登录");
                    btnLoginEbh.setText("登 录");
                }
            }
            else{
                LoginActivity.this.showMessage("网络错误，请重新登录");
                btnLoginEbh.setText("登 录");
            }

        }
    }
}
