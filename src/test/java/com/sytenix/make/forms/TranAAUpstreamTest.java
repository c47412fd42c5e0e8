/*
 * Checks the ways a receipt takes lines from elsewhere: repeated parts, an earlier receipt, open
 * purchase lines and a supplier's delivery mapped through part codes. It also covers receipt note
 * lines with their boxes, the warehouse's inbound application, a temporary discount line and the
 * refill of negative stock. Each test writes the other documents' rows by SQL, on top of the
 * supplier, two parts and DA order that data() creates. receipt() opens a new draft, and page
 * calls after it act on that draft, so a later receipt() switches the target to the newer one.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.TranData.CORP;
import static com.sytenix.make.forms.TranData.sql;
import static com.sytenix.make.forms.TranData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 委外入库单 (TFrmTranAA): lines brought in from other documents (orders, deliveries, receipt notes, earlier receipts). */
class TranAAUpstreamTest extends DispatcherTest {
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    private final String sup = "U" + run, part = "P" + run, other = "Q" + run, da = "DA" + run;

    @BeforeEach
    void data() {
        TranData.supplier(sup);
        TranData.part(part, "上游件", "PCS", 0, sup);
        TranData.part(other, "另一件", "PCS", 0, sup);
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Currency_,Status_,Final_) values (?,'DA',?,curdate(),?,'CNY',1,1)",
                CORP, da, sup);
        // The DA line orders 5 units at 5, and 1 of them is already received.
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Rate1_,Num_,InNum_,OriUP_,GoodUP_,Discount_,Final_) values (?,?,1,?,'上游件','PCS',1,5,1,5,5,1,1)",
                CORP, da, part);
    }

    /** A new draft receipt of the supplier, opened on the modify page (its buffer). */
    private String receipt() throws Exception {
        // The new receipt number is whatever follows tbNo= in the query of the URI the response
        // ends on.
        return send("TFrmTranAA.appendHead?code=" + sup).uri().getQuery().replace("tbNo=", "");
    }

    /**
     * Fails the test unless the page confirms that the part was added.
     */
    private void addPart(String code, String num) throws Exception {
        assertTrue(page("TFrmTranAA.selectProduct", "opera", "append", "items", code, "num_" + code, num).contains("已添加商品至单据"));
    }

    private String lines(String tbNo) {
        // Returns lines as code:num in line order, for example P…:5.0000,Q…:2.0000.
        return value("select group_concat(concat(PartCode_,':',Num_) order by It_) from TranA2B where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void appendOpensAReceiptOfTheSupplierGiven() throws Exception {
        // The append page lists this supplier with a link to append?code=.
        assertTrue(page("TFrmTranAA.append").contains("TFrmTranAA.append?code=" + sup));
        TranData.supplier("O" + run);
        receipt();
        send("TFrmTranAA.appendHead?code=O" + run);
        // Another supplier's receipt is open at this point, yet append?code=sup must still create
        // a receipt for sup.
        String tbNo = send("TFrmTranAA.append?code=" + sup).uri().getQuery().replace("tbNo=", "");
        assertEquals(sup, value("select SupCode_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void aPartAddedAgainAddsToItsLine() throws Exception {
        String tbNo = receipt();
        addPart(part, "4");
        addPart(part, "3");
        // Adding the same part twice gives one line of 4 + 3 = 7.
        assertEquals(part + ":7.0000", lines(tbNo));
    }

    @Test
    void anEarlierReceiptIsCopiedIntoTheOpenOne() throws Exception {
        String history = receipt();
        addPart(part, "4");
        addPart(other, "2");
        String tbNo = receipt();
        addPart(part, "1");
        // Copying the earlier receipt merges by part: part becomes 1 + 4 = 5, and other comes in
        // as 2.
        assertTrue(page("TFrmTranAA.AADetailAppendBody", "tbNo", history).contains("添加成功"));
        assertEquals(part + ":5.0000," + other + ":2.0000", lines(tbNo));
        // An unknown number is named in the page, and the lines stay unchanged.
        assertTrue(page("TFrmTranAA.AADetailAppendBody", "tbNo", "AA" + run).contains("AA" + run));
        assertEquals(part + ":5.0000," + other + ":2.0000", lines(tbNo));
    }

    @Test
    void openPurchaseLinesOfTheSupplierAreListed() throws Exception {
        receipt();
        String listed = page("TFrmTranAA.selectDA", "submit", "1", "TBNo_", da);
        // Listed items are keyed as order`line`part, the same form that the copy calls take.
        assertTrue(listed.contains(da + "`1`" + part), listed);
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Rate1_,Num_,OriUP_,GoodUP_,Discount_,Final_) values (?,?,2,?,'另一件','PCS',1,2,5,5,1,1)",
                CORP, da, other);
        String searched = page("TFrmTranAA.selectDA", "submit", "1", "TBNo_", da, "SearchText_", other);
        assertTrue(searched.contains(da + "`2`" + other) && !searched.contains(da + "`1`" + part), searched);
    }

    @Test
    void linesOfTheSuppliersDeliveryComeInMapped() throws Exception {
        String supCorp = "C" + run, bc = "BC" + run;
        // VineCorp_ links the supplier to corp C+run, and that corp lists this corp as a customer;
        // the delivery BC+run is filed under C+run.
        sql("update supinfo set VineCorp_=? where CorpNo_=? and Code_=?", supCorp, CORP, sup);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values (?,?,'客户',?)", supCorp, "K" + run, CORP);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_,FastMail_,Logistics_) values (?,'BC',?,curdate(),?,1,1,?,'顺丰')",
                supCorp, bc, "K" + run, "F" + run);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,OrdNo_,OrdIt_,Final_) values (?,?,1,?,'上游件','PCS',6,2.5,15,?,1,1)",
                supCorp, bc, "SP" + run, "OD" + run);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,Final_) values (?,?,2,?,'未对照件','PCS',1,1,1,1)",
                supCorp, bc, "SQ" + run);
        sql("insert into part_cus (CorpNo_,CusCorpNo_,PartCode_,CusPart_) values (?,?,?,?)", supCorp, CORP, "SP" + run, part);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,CusPurNo_,CusPurIt_) values (?,?,1,?,?,1)", supCorp, "OD" + run, "SP" + run, da);
        String tbNo = receipt();

        String detail = page("TFrmTranAA.getBCDetail?tbNo=" + bc);
        // The detail shows one mapped line (已对照) and one unmapped line (未对照).
        assertTrue(detail.contains("已对照") && detail.contains("未对照"), detail);
        // supPart joins the supplier part, this corp's part, the delivery and its line with
        // backticks.
        assertTrue(page("TFrmTranAA.getBCDetail", "opera", "appendBC", "supPart", "SP" + run + "`" + part + "`" + bc + "`1")
                .contains("添加成功"));
        assertEquals("SP" + run + ":" + bc + ":1:" + da + ":1:6.0000:2.5000", value("select concat(SupPart_,':',SupBCNo_,':',"
                + "SupBCIt_,':',PurNo_,':',PurIt_,':',Num_,':',OriUP_) from TranA2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
        // The header takes the delivery number and its FastMail_ value F+run.
        assertEquals(bc + ":F" + run, value("select concat(SupBCNo_,':',FastMail_) from TranA2H where CorpNo_=? and TBNo_=?", CORP, tbNo));

        // With this corp's part left empty, the unmapped line is refused.
        assertTrue(page("TFrmTranAA.getBCDetail", "opera", "appendBC", "supPart", "SQ" + run + "``" + bc + "`2")
                .contains("存在未对照商品，不允许直接添加"));
        String search = page("TFrmTranAA.getBCDetail?tbNo=");
        // An empty number is refused, and the page still links to delivery BC… for selection.
        assertTrue(search.contains("上游销售单号不允许为空") && search.contains("TFrmTranAA.getBCDetail?tbNo=" + bc), search);
    }

    @Test
    void aReceiptNoteLineComesInWithItsBoxesAndIsFreedWhenDropped() throws Exception {
        String rn = "RN" + run;
        sql("insert into t_pur_receipt_h (corp_no_,tb_no_,sup_code_) values (?,?,?)", CORP, rn, sup);
        sql("insert into t_pur_receipt_b (corp_no_,tb_no_,it_,part_code_,num_,src_no_,src_it_) values (?,?,1,?,3,?,1)", CORP, rn, part, da);
        // Box 900, with 3 units of the part, is filed under the receipt note number RN….
        sql("insert into t_proday_detail (CorpNo_,TBNo_,OrdNo_,OrdIt_,PartCode_,BoxNo_,Num_) values (?,?,?,1,?,?,3)",
                CORP, rn, da, part, "900");
        String tbNo = receipt();
        // Posting without products is refused as empty data.
        assertTrue(page("TFrmTranAA.copyRNToAA").contains("提交的数据为空"));
        // A product is a note number and line joined by a comma; the 3 units at the DA price of 5
        // give 15.
        assertTrue(page("TFrmTranAA.copyRNToAA", "products", rn + ",1").contains("添加成功"));
        assertEquals(da + ":1:3.0000:15.0000", value("select concat(PurNo_,':',PurIt_,':',Num_,':',OriAmount_) from TranA2B"
                + " where CorpNo_=? and TBNo_=?", CORP, tbNo));
        // The box row is now filed under the receipt, and the note line's ab_no_ names the receipt
        // that took it.
        assertEquals("900", value("select BoxNo_ from t_proday_detail where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals(tbNo, value("select ab_no_ from t_pur_receipt_b where corp_no_=? and tb_no_=?", CORP, rn));
        receipt();
        // A newer receipt cannot take the same note line again.
        assertTrue(page("TFrmTranAA.copyRNToAA", "products", rn + ",1").contains("复制失败"));
        // The first receipt is reopened because the newer one is the open receipt now.
        page("TFrmTranAA.modify?tbNo=" + tbNo);

        // Deleting the line frees the note line again and removes the receipt's box rows.
        assertTrue(page("TFrmTranAA.deleteBody?it=1").contains("删除成功"));
        assertEquals("", value("select ab_no_ from t_pur_receipt_b where corp_no_=? and tb_no_=?", CORP, rn));
        assertEquals("0", value("select count(*) from t_proday_detail where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void theWarehousesInboundApplicationIsShownAndPrinted() throws Exception {
        String tbNo = receipt(), wh = "W" + run, csm = "Y" + run, iw = "IW" + run;
        // WHCode_ is set on the receipt by SQL; searchIW looks up the warehouse access for it.
        sql("update TranA2H set WHCode_=? where CorpNo_=? and TBNo_=?", wh, CORP, tbNo);
        // Without a csm_access row, the page asks to connect the cloud warehouse first.
        assertTrue(page("TFrmTranAA.searchIW").contains("请先接入云仓"));
        sql("insert into csm_access (corp_no_,csm_corp_no_,wh_code_,status_) values (?,?,?,2)", CORP, csm, wh);
        // With access at status 2 but no application, the page reports that none exists for this
        // receipt.
        assertTrue(page("TFrmTranAA.searchIW").contains("找不到单据 " + tbNo + " 的入库申请单"));
        // The application is filed under the warehouse corp, with entrust_code set to this corp
        // and src_no_ to the receipt; it holds 4 units at 2.
        sql("insert into inbound_apply_h (corp_no_,tb_no_,tb_date_,status_,entrust_code_,sup_code_,src_no_,num_,amount_) values (?,?,curdate(),1,?,?,?,4,8)",
                csm, iw, CORP, sup, tbNo);
        sql("insert into inbound_apply_b (corp_no_,tb_no_,it_,part_code_,desc_,unit_,num_,price_,amount_) values (?,?,1,?,'上游件','PCS',4,2,8)",
                csm, iw, part);
        String shown = page("TFrmTranAA.searchIW");
        assertTrue(shown.contains(iw) && shown.contains("上游件"), shown);
        // The print link is taken up to the closing quote, and &amp; is unescaped before the
        // request.
        Matcher link = Pattern.compile("TFrmTranAA\\.sendIWPrint\\?[^\"']*").matcher(shown);
        assertTrue(link.find(), shown);
        assertTrue(page(link.group().replace("&amp;", "&")).contains("已送打印"));
        // Printing queues a print_queue row under the application's number.
        assertNotNull(value("select UID_ from print_queue where CorpNo_=? and TBNo_=?", CORP, iw));
    }

    @Test
    void aTemporaryDiscountBecomesANegativeLine() throws Exception {
        String tbNo = receipt();
        addPart(part, "4");
        // With the AllowBCCouponInput option removed for user 10010001, the page refuses access.
        sql("delete from user_options where CorpNo_=? and UserCode_='10010001' and Code_='AllowBCCouponInput'", CORP);
        assertTrue(page("TFrmTranAA.tempPreferential").contains("您没有开通此功能的操作权限"));
        sql("insert into user_options (CorpNo_,UserCode_,Code_,Value_) values (?,'10010001','AllowBCCouponInput','on')", CORP);
        // An amount of 0 and an empty reason are both refused.
        assertTrue(page("TFrmTranAA.tempPreferential", "opera", "append", "preferentialAmount", "0", "subject", "R" + run)
                .contains("请输入正确的金额"));
        assertTrue(page("TFrmTranAA.tempPreferential", "opera", "append", "preferentialAmount", "1.5", "subject", "")
                .contains("请填写优惠原因"));
        page("TFrmTranAA.tempPreferential", "opera", "append", "preferentialAmount", "1.5", "subject", "R" + run);
        assertEquals("{03}:-1.5000:R" + run, value("select concat(PartCode_,':',OriAmount_,':',Remark_) from TranA2B"
                + " where CorpNo_=? and TBNo_=? and It_=2", CORP, tbNo));
        // The reason is also stored in coupon_subject.
        assertEquals("1", value("select count(*) from coupon_subject where CorpNo_=? and Subject_=?", CORP, "R" + run));
    }

    @Test
    void partsBelowZeroStockGoIntoANewReceipt() throws Exception {
        String old = receipt();
        // A stock of -3 makes the part qualify for the refill.
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values (?,?,-3)", CORP, part);
        assertTrue(page("TFrmTranAA.reIncNegative").contains("已添加 1 个负库存商品"));
        // The refill puts 3 units into a receipt of the supplier other than the old one, which
        // stays empty.
        assertEquals(part + ":3.0000", value("select group_concat(concat(b.PartCode_,':',b.Num_)) from TranA2H h join TranA2B b"
                + " on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.SupCode_=? and h.TBNo_<>?", CORP, sup, old));
        assertEquals("", lines(old));
    }
}
