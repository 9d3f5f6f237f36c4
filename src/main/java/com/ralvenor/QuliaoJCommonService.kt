/*
 * Subclasses JPush's JCommonService without overriding anything, so it inherits all of that
 * class's behavior.
 */
package com.ralvenor

import cn.jpush.android.service.JCommonService

class QuliaoJCommonService : JCommonService()
