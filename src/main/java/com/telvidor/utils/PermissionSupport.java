package com.telvidor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionSupport {
    private Activity activity;
    private Context context;
    private List permissionList;

    // 권한 요청 코드
    // onRequestPermissionsResult에서 requestCode로 권한 부여 성공 여부 판단 가능
    private final int MULTIPLE_PERMISSIONS = 1023;

    // 요청할 권한 목록
    private String[] permissions = {};

    public PermissionSupport(Activity _activity, Context _context, String[] _permissions) {
        this.activity = _activity;
        this.context = _context;
        this.permissions = _permissions;
    }

    // 권한 체크(확인)
    // 설정해준 권한들을 사용자가 승인했는지 읽어와서 승인 안된 권한을 permissionList에 넣어줌
    public boolean checkPermission() {
        // 거절되었거나 아직 수락하지 않은 권한(퍼미션)을 저장할 문자열 배열 리스트
        permissionList = new ArrayList<>();

        //현재 액티비티에 필요한 권한중 동의 안한것들 필터링
        for (String pm : permissions) {
            // permission이 승인되지 않았다면
            if (ContextCompat.checkSelfPermission(context, pm) != PackageManager.PERMISSION_GRANTED) {
                // 요청 대상으로 배열 리스트에 저장함
                permissionList.add(pm);
            }
        }

        // 리스트가 비어 있지 않다면 - 권한 요청이 필요한 것을 의미
        if (!permissionList.isEmpty()) {
            return false;
        }

        return true;
    }

    public void requestPermission(){
        // 요청하는 함수 : permissionList를 String 배열로 바꾸고 권한을 요청
        ActivityCompat.requestPermissions(activity, (String[]) permissionList.toArray(new String[permissionList.size()]), MULTIPLE_PERMISSIONS);
    }

    public boolean permissionResult(int requestCode, String permissions[], int[] grantResults){
        // 권한이 승인 되었는지 확인 후 승인되지 않은 권한이 하나라도 있을 경우 false
        // 승인 안된게 없을 경우에는 return true
        if (requestCode == MULTIPLE_PERMISSIONS && (grantResults.length > 0)) {
            for(int i=0; i<grantResults.length; i++){
                if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                    return false;
                }
            }
        }
        return true;
    }
}
