/*
 * Records through MyUtility's immortal booleans whether the install came through Branch or through
 * a normal download.
 */
package com.lanlelor.android.utils;

import com.lanlelor.android.raw.Constants;

public class InstallationUtils {

    public static void setBranchDefaults(boolean fromBranch){
        if(fromBranch){
            // Once NORMAL_DONWLOAD is true, a Branch call changes nothing, so an earlier normal
            // download keeps DID_COME_FROM_BRANCH unset.
            if(MyUtility.getImmortalBoolean(Constants.NORMAL_DONWLOAD))
            return;
            MyUtility.putImmortalBoolean(Constants.DID_COME_FROM_BRANCH , true);
        }else{
            MyUtility.putImmortalBoolean(Constants.NORMAL_DONWLOAD , true);

        }
    }

    public static void setNormalDefaults(){
        MyUtility.putImmortalBoolean(Constants.NORMAL_DONWLOAD , true);
    }

}
