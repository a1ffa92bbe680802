/*
 * Sign-in records held as a plain ArrayList of SignInListBeanItem.
 */
package com.dravevel.resource.investigation.verification.bean

class SignInListBean: ArrayList<SignInListBeanItem>()
