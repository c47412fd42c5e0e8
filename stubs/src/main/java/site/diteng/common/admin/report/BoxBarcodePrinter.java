// Stand-in for the platform's barcode label print classes TRptInBoxBarcode (inner box) and TRptOutBoxBarcode (outer box): the labels of the parts that a print page chose (codeAndNum: part,count,price;...), read again from the page's search (params: service and exportKey), one row a label.
package site.diteng.common.admin.report;

import org.springframework.stereotype.Component;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.other.exception.WorkingException;

public abstract class BoxBarcodePrinter implements IRemotePrinter {

    /** The field of the part that the label's barcode shows. */
    protected abstract String codeField();

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws DataException {
        JsonNode params;
        try {
            params = new ObjectMapper().readTree(headIn.getString("params"));
        } catch (JsonProcessingException e) {
            throw new WorkingException("打印参数不完整，请从打印页面进入");
        }
        String exportKey = params.path("exportKey").asText("");
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), exportKey)) {
            if (Utils.isEmpty(exportKey) || Utils.isEmpty(buff.getString("data")))
                throw new WorkingException("打印数据已过期，请重新进入打印页面");
            dataIn.setJson(buff.getString("data"));
        }
        DataSet parts = new ServiceSign(params.path("service").asText("")).callLocal(handle, dataIn).elseThrow();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", parts.head().getString("TBNo_"));
        for (String item : headIn.getString("codeAndNum").split(";")) {
            String[] values = item.split(",");
            if (values.length < 2 || !parts.locate("PartCode_", values[0]))
                continue;
            int count = (int) Utils.strToDoubleDef(values[1], 0);
            for (int i = 0; i < count; i++) {
                dataOut.append();
                dataOut.setValue("PartCode_", values[0]).setValue("Desc_", parts.getString("Desc_"));
                dataOut.setValue("Spec_", parts.getString("Spec_")).setValue("Barcode_", parts.getString(codeField()));
                dataOut.setValue("BoxNum_", parts.getDouble("BoxNum_"));
                dataOut.setValue("ListUP_", values.length > 2 ? values[2] : parts.getString("ListUP_"));
            }
        }
        if (dataOut.eof())
            throw new WorkingException("请先勾选要打印的商品及条码数量");
        return dataOut;
    }

    @Component
    public static class InBox extends BoxBarcodePrinter {
        @Override
        public String getRptClass() {
            return "TRptInBoxBarcode";
        }

        @Override
        public String getRptName() {
            return "内盒条码";
        }

        @Override
        protected String codeField() {
            return "IDCode_";
        }
    }

    @Component
    public static class OutBox extends BoxBarcodePrinter {
        @Override
        public String getRptClass() {
            return "TRptOutBoxBarcode";
        }

        @Override
        public String getRptName() {
            return "外箱条码";
        }

        @Override
        protected String codeField() {
            return "BoxCode_";
        }
    }
}
