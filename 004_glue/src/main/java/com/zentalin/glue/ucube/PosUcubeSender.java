/*
 * Makes the business-activity PosUcubeSender available under this package without adding anything.
 */
package com.zentalin.glue.ucube;

public class PosUcubeSender extends com.zentalin.glue.biz.activity.PosUcubeSender {

}
