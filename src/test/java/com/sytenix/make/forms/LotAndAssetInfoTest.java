/*
 * Checks the lot card and the asset card against rows that the test first writes straight into the
 * database through the ShopFloorData helpers. It then reads each card back as a page through the
 * dispatcher. The run suffix goes into every code, so the keys inserted by one run differ from
 * those of earlier runs. The lot test also checks the messages for an unknown lot and a missing
 * one. The asset test reaches its card through a qrcode row whose JSON data names the asset.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.ShopFloorData.CORP;
import static com.sytenix.make.forms.ShopFloorData.sql;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 批号信息 (FrmLotNoInfo) and 资产信息 (FrmWareDeptInfo): cards read from a lot number and an asset QR code. */
class LotAndAssetInfoTest extends DispatcherTest {
    /**
     * A short code for this run: the nano clock modulo 100000000, written in base 36 and
     * upper-cased, so it is at most six characters long.
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    @Test
    void lotCardShowsTheReportedLine() throws Exception {
        ShopFloorData.part("LP" + run, "螺丝" + run, "M3*8");
        // The report header (ProDayH) and its detail line share the number OP+run, and the detail
        // line carries the lot number L+run that the card is looked up by.
        sql("insert into ProDayH (CorpNo_,TB_,TBNo_,TBDate_) values (?,'OP',?,now())", CORP, "OP" + run);
        sql("insert into t_proday_detail (CorpNo_,TBNo_,PartCode_,LotNo_,Num_,JTS_,Remark_) values (?,?,?,?,12,'3',?)",
                CORP, "OP" + run, "LP" + run, "L" + run, "备注" + run);
        // The card takes the part name from the part row and the quantity 12 and the remark from
        // the detail line.
        String card = page("FrmLotNoInfo?lotNo=L" + run);
        assertTrue(card.contains("品名：螺丝" + run) && card.contains("数量：12") && card.contains("备注：备注" + run), card);
        // The card links back to the report document by its number.
        assertTrue(card.contains("TFrmBOMDayProduce.modify?tbNo=OP" + run), card);
        // the lot's printed QR code: the site's address of the form lotNoInfo
        String scanned = page("../" + CORP + "/lotNoInfo?lotNo=L" + run);
        assertTrue(scanned.contains("品名：螺丝" + run), scanned);

        // X+run is never inserted, and a request without lotNo gets the empty-lot message.
        assertTrue(page("FrmLotNoInfo?lotNo=X" + run).contains("批号不存在！"));
        assertTrue(page("FrmLotNoInfo").contains("批号不允许为空！"));
    }

    @Test
    void assetCodeLeadsToTheAssetCard() throws Exception {
        // The asset's department, whose name the card shows as 部门.
        ShopFloorData.dept("V1A", "资产部", false, 0);
        sql("insert into waredept (CorpNo_,AssetNo_,DeptCode_,ClassName_,WareName_,Unit_,InDate_,TotalDeprecationMonth_)"
                + " values (?,?,'V1A','机器设备','注塑机','台','2025-01-02',60)", CORP, "AS" + run);
        // The card is opened by the qrcode Code_ (qa+run), not by the asset number, and the JSON
        // in Data_ carries both the asset number and the URL the code leads to.
        sql("insert into qrcode (Code_,CorpNo_,Data_) values (?,?,?)", "qa" + run, CORP,
                "{\"AssetNo_\":\"AS" + run + "\",\"actual_url_\":\"FrmWareDeptInfo.detail?AssetNo_=AS" + run + "\"}");
        String card = page("FrmWareDeptInfo?code=qa" + run);
        assertTrue(card.contains("资产编号：AS" + run) && card.contains("部门：资产部") && card.contains("总折旧月份：60"),
                card);

        // N+run is never inserted, so the detail view gives its not-found message with the number
        // in it.
        assertTrue(page("FrmWareDeptInfo.detail?AssetNo_=N" + run).contains("资产 N" + run + " 不存在"));
    }
}
