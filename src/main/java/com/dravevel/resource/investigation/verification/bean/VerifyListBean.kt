/*
 * Verification records held as a plain ArrayList of VerifyListBeanItem.
 */
package com.dravevel.resource.investigation.verification.bean

class VerifyListBean : ArrayList<VerifyListBeanItem>()
