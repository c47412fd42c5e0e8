/*
 * Consumes MQTT reports from automatic devices and turns each report into a production
 * serial-number work report. execute drops messages unless the industry is OBM, skips the
 * service's own "/info" and "/warn" echoes and empty payloads, and uses a one-second Redis key to
 * drop duplicates before calling process. process resolves a Template in one of two ways:
 * readSerialNo handles a QR code through the remote QR service, and readBardcode handles a pasted
 * customer barcode, which may create serial and binding rows. It then checks the topic, the user
 * preferences, the device and the step, and appends the report through SvrWorkPiece. Results go
 * back on topic + "/info", failures on topic + "/warn".
 */
package com.sytenix.make.mqtt;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.services.SvrWorkPiece;
import com.sytenix.make.utils.MakeLogs;
import com.sytenix.qc.entity.QCEquipmentEntity;
import com.sytenix.qc.entity.QCMakeSNBindEntity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.MyWorkPlanNo;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.admin.task.ProducerHandle;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.pdm.entity.Partbarcode;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
public class MakingConsumer {

    private static final Logger log = LoggerFactory.getLogger(MakingConsumer.class);

    /** 自动设备回报主题 */
    public static final String make_step_device_auto = "device/auto/#";

    @Autowired
    private UserList userList;

    /**
     * Entry point for every message on the subscribed device topics; any exception thrown while
     * deduplicating or processing is published to the warn topic as well as logged.
     */
    public void execute(String topic, MqttMessage message) {
        // 非 obm 行业无消费者业务
        String industry = SpringBean.get(ServerConfig.class).getIndustry();
        if (!Original.OBM.name().equalsIgnoreCase(industry)) {
            log.debug("[{}] 只允许 obm 行业消费生产序列号 mqtt", industry);
            return;
        }

        // 跳过推送服务消息
        if (topic.contains("/info")) {
            return;
        }
        if (topic.contains("/warn")) {
            return;
        }

        // 只处理文本消息，阅读 payload
        String json = new String(message.getPayload(), StandardCharsets.UTF_8);
        if (Utils.isEmpty(json)) {
            return;
        }
        log.debug("收到 MQTT 消息: topic={}, payload={}", topic, json);

        // For a topic such as "device/auto/144001/14400117/A0001", this gives
        // "device/auto/144001/14400117/A0001/warn".
        String topic_warn = String.join("/", topic, "warn");

        try {
            try (Jedis redis = JedisFactory.getJedis()) {
                // The key is built from an MD5 of topic plus payload, so only a byte-identical
                // message on the same topic counts as a repeat.
                String key = MemoryBuffer.buildObjectKey(MakingConsumer.class, MD5.get(topic + json));
                Long num = redis.setnx(key, "make_step");
                // setnx returns 1 only when the key did not exist; a second identical message that
                // arrives while the key lives gets 0 and is dropped.
                if (num != 1) {
                    return;
                }
                // The key expires after one second, so the same payload sent again after that is
                // processed again.
                redis.expire(key, 1);
                process(topic, json);
            }
        } catch (Exception e) {
            MqttReportTopic.publish(topic_warn, e.getMessage(), 0);
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Runs the whole report inside one ProducerHandle, whose session is switched to the message's
     * corp and user along the way. Every early exit publishes a warn message instead of throwing.
     */
    private void process(String topic, String json) {
        String topic_warn = String.join("/", topic, "warn");
        String topic_info = String.join("/", topic, "info");

        try (ProducerHandle handle = new ProducerHandle()) {
            // 解析收到的信息，书、用户、设备号、设备类型、客户码
            String book = JsonTool.getNode(json, "book").asText();
            String user = JsonTool.getNode(json, "user").asText();
            String code = JsonTool.getNode(json, "code").asText();
            String type = JsonTool.getNode(json, "type").asText();
            String value = JsonTool.getNode(json, "value").asText();

            // 客户码、贴码生产序列号标记
            boolean isPasteCode = false;

            // 区分客户码与序列号
            String qrcode = exchange(value);
            Template template;
            if (Utils.isNotEmpty(qrcode)) {
                // 从二维码中找到生产序列号
                template = readSerialNo(handle, book, user, qrcode);
            } else {
                // 读取一物一码的记录，找到相应的订单名称与序号
                template = readBardcode(handle, book, user, value);
                // Marks the barcode path so that a tranbarcode row is written after a successful
                // report.
                isPasteCode = true;
            }
            if (!template.result()) {
                MqttReportTopic.publish(topic_warn, template.message(), 0);
                return;
            }

            // topic 经命名解析
            String[] arrs = topic.split("/");
            // A topic needs at least five segments, and the fourth (index 3) is taken as the
            // reporting user code; the corp comes from the Template, not from the topic.
            if (arrs.length < 5) {
                MqttReportTopic.publish(topic_warn, String.format("队列命名方式不符合要求 %s", topic), 0);
                return;
            }

            String userCode = arrs[3];
            // 获取用户的默认生产工序
            String stepCode = PieceDefaultStepCode.value(handle, userCode);
            if (Utils.isEmpty(stepCode)) {
                MqttReportTopic.publish(topic_warn, Lang.as("请先前往【我的喜好】设置默认生产工序"), 0);
                return;
            }

            // 获取报工人员
            String staffCode = BomStaffCode.value(handle, userCode);
            if (Utils.isEmpty(staffCode)) {
                MqttReportTopic.publish(topic_warn, Lang.as("请先前往【我的喜好】设置报工人员"), 0);
                return;
            }

            // The session is pointed at the Template's corp and the topic's user before the
            // device, step and work-report calls run.
            ISession session = handle.getSession();
            session.setProperty("corp_no", template.corpNo());
            session.setProperty("user_code", userCode);

            // 读取 code 对应的自动设备信息
            Optional<QCEquipmentEntity> optional = EntityQuery.findOne(handle, QCEquipmentEntity.class, code);
            if (optional.isEmpty()) {
                MqttReportTopic.publish(topic_warn, String.format("%s 自动设备信息未注册，请重启检验客户端", code), 0);
                return;
            }

            // 校验设备登记的类型与消息中的 type 是否一致
            QCEquipmentEntity deviceEntity = optional.get();
            // The type registered for the device must match the message's type, ignoring case.
            if (!deviceEntity.getType_().equalsIgnoreCase(type)) {
                MqttReportTopic.publish(topic_warn, "自动设备类型不匹配", 0);
                return;
            }

            // 获取生产工序
            BatchCache<WorkStepEntity> ws = EntityQuery.findBatch(handle, WorkStepEntity.class);
            Optional<WorkStepEntity> step = ws.get(stepCode);
            if (step.isEmpty()) {
                MqttReportTopic.publish(topic_warn, String.format("生产工序不存在 %s", stepCode), 0);
                return;
            }

            // 追加生产序列号报工记录
            SvrWorkPiece svrWorkPiece = SpringBean.get(SvrWorkPiece.class);
            svrWorkPiece.setSession(session);
            DataSet dataOut = svrWorkPiece.appendSerialNo(handle, DataRow.of("step_code_", stepCode, //
                    "serial_no_", template.serialNo(), "staff_code_", staffCode, "wk_no_", template.wkNo()));
            // A failed work report is passed through as the warn message, and nothing is written
            // to tranbarcode.
            if (dataOut.isFail()) {
                MqttReportTopic.publish(topic_warn, dataOut.message(), 0);
                return;
            }

            String opNo = dataOut.head().getString("OPNo_");

            // 贴码生产时，写入 tranbarcode 记录
            if (isPasteCode && Utils.isNotEmpty(opNo)) {
                MysqlQuery cdsTmp = new MysqlQuery(handle);
                cdsTmp.add("select * from %s ", "tranbarcode");
                cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Barcode_", value).build();
                cdsTmp.open();

                if (cdsTmp.eof()) {
                    EntityOne<WorkplanEntity> planEntity = EntityOne.open(handle, WorkplanEntity.class, template.wkNo());
                    if (planEntity.isEmpty()) {
                        MqttReportTopic.publish(topic_warn, Lang.as("订单号没有生成派工单"), 0);
                        return;
                    }
                    WorkplanEntity workplan = planEntity.get();
                    String ordNo = workplan.getOrdNo_();
                    int ordIt = workplan.getOrdIt_();
                    String procCode = workplan.getProcCode_();

                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                    cdsTmp.setValue("TBNo_", ordNo);
                    cdsTmp.setValue("It_", ordIt);
                    cdsTmp.setValue("Barcode_", value);
                    cdsTmp.setValue("ProcCode_", procCode);
                    cdsTmp.setValue("OPNo_", opNo);
                    cdsTmp.setValue("ABNo_", "");
                    cdsTmp.setValue("AppUser_", userCode);
                    cdsTmp.setValue("AppDate_", new Datetime());
                    cdsTmp.post();
                }
            }

            // Success message combining the serial number and the raw scanned value.
            MqttReportTopic.publish(topic_info, String.format("%s (%s) 生产序列号消费成功", template.serialNo(), value), 0);
        } catch (Exception e) {
            MqttReportTopic.publish(topic_warn, e.getMessage(), 0);
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Result passed from the two readers to process: a success flag, the corp, the work plan
     * number, the serial number and a message. Failures fill in only the fields known at that
     * point.
     */
    record Template(boolean result, String corpNo, String wkNo, String serialNo, String message) {
    }

    /**
     * 从二维码中找到生产序列号
     */
    private Template readSerialNo(ProducerHandle handle, String book, String user, String qrcode) {
        DataSet qrSvr = CspServer.target(ApiQRCode.class)
                .download(handle, DataRow.of("code_", qrcode));
        // A failure from the QR service ends the lookup, and its message becomes the warn text.
        if (qrSvr.isFail()) {
            return new Template(false, "", "", "", qrSvr.message());
        }

        String data = qrSvr.getString("data_");
        DataRow dataRow = new DataRow().setJson(data);
        String corpNo = dataRow.getString("corp_no_");
        String serialNo = dataRow.getString("tb_no_");

        // The serial number must be "workplan.sequence"; for example, "WK241203003.34" splits into
        // two parts, and its work plan is "WK241203003". A value without a dot is rejected.
        String[] split = serialNo.split("\\.");
        if (split.length < 2) {
            return new Template(false, corpNo, "", serialNo, Lang.as("二维码对应的生产序列号无效"));
        }
        String wkNo = split[0];
        return new Template(true, corpNo, wkNo, serialNo, "生产序列号解析成功");
    }

    /**
     * 读取一物一码的记录，找到相应的订单名称与序号
     * 要满足以下几个规则：（a）订单号必须有派工单；（b）订单号的派工单必须与当前派工单相同；（c）当前订单如果没有补充生产序号，则新拟一个；（d）客户码的派工单号与生产线的派工单不一致时，添加报警
     */
    private Template readBardcode(ProducerHandle handle, String book, String user, String qrcode) {
        // The book and user from the payload set the session before the preference and barcode
        // reads.
        ISession session = handle.getSession();
        session.setProperty("corp_no", book);
        session.setProperty("user_code", user);

        // 先读终端的选择的看板派工单号
        String myWorkPlan = MyWorkPlanNo.value(handle, user);
        if (Utils.isEmpty(myWorkPlan)) {
            return new Template(false, "", "", "", Lang.as("请先设置生产线派工单号"));
        }

        // 读取客户码并判断是否与表头单号一致
        EntityOne<Partbarcode> entity = EntityOne.open(handle, Partbarcode.class, qrcode);
        if (entity.isEmpty()) {
            return new Template(false, "", "", "", Lang.as("条码信息不存在"));
        }

        Partbarcode barcode = entity.get();
        String corpNo = barcode.getCorpNo_();
        String ordNo = barcode.getTBNo_();
        int ordIt = barcode.getIt_();

        // 条码已带派工单号时，校验其与生产线看板派工单一致
        if (Utils.isNotEmpty(barcode.getWk_no_())) {
            String wkNo = barcode.getWk_no_();
            if (!wkNo.equals(myWorkPlan)) {
                return new Template(false, corpNo, "", "", Lang.as("当前生产线看板派工单号与条码派工单不一致"));
            }

            // 读取并验证客户码信息是否与当前派工单相同
            EntityOne<QCMakeSNBindEntity> bindOne = EntityOne.open(handle, QCMakeSNBindEntity.class, qrcode);
            if (bindOne.isEmpty()) {
                return new Template(false, corpNo, wkNo, "", Lang.as("客户码绑定生产序列号数据异常"));
            }
            QCMakeSNBindEntity bind = bindOne.get();
            if (!wkNo.equals(bind.getWk_no_())) {
                return new Template(false, corpNo, wkNo, "", Lang.as("客户码绑定的派工单号数据异常"));
            }

            // 读取 派工单 的 订单号与序号
            String serialNo = bind.getMake_sn_();
            EntityOne<WorkplanEntity> wkOne = EntityOne.open(handle, WorkplanEntity.class, wkNo);
            if (wkOne.isEmpty()) {
                return new Template(false, corpNo, wkNo, "", Lang.as("客户码绑定的派工单号不存在"));
            }
            WorkplanEntity workplan = wkOne.get();
            if (!workplan.getOrdNo_().equals(ordNo)) {
                return new Template(false, corpNo, wkNo, "", Lang.as("派工单号的订单号与一物一码订单号不一致"));
            }
            if (workplan.getOrdIt_() != ordIt) {
                return new Template(false, corpNo, wkNo, "", Lang.as("派工单号的订单序与一物一码订单序不一致"));
            }
            return new Template(true, corpNo, wkNo, serialNo, Lang.as("生产客户码解析成功"));
        }

        // First scan of this barcode: the line's plan must be one of the work plans made for the
        // barcode's order and item.
        String wkNo = myWorkPlan;
        // 读取订单对应的派工单
        EntityMany<WorkplanEntity> workMany = EntityMany.open(handle, WorkplanEntity.class, (where) -> {
            where.eq("OrdNo_", ordNo).eq("OrdIt_", ordIt);
        });
        if (workMany.isEmpty()) {
            return new Template(false, corpNo, "", "", Lang.as("订单号没有生成派工单"));
        }
        List<String> workList = workMany.stream()//
                .map(WorkplanEntity::getTBNo_).toList();
        if (!workList.contains(wkNo)) {
            return new Template(false, corpNo, "", "", Lang.as("当前生产线看板派工单号与订单的派工单不一致"));
        }

        // 读取 派工单 对应 订单号与序号
        EntityOne<WorkplanEntity> wkOne = EntityOne.open(handle, WorkplanEntity.class, wkNo);
        if (wkOne.isEmpty()) {
            return new Template(false, corpNo, wkNo, "", Lang.as("客户码绑定的派工单号不存在"));
        }
        WorkplanEntity workplan = wkOne.get();
        if (!workplan.getOrdNo_().equals(ordNo)) {
            return new Template(false, corpNo, wkNo, "", Lang.as("派工单号的订单号与一物一码订单号不一致"));
        }
        if (workplan.getOrdIt_() != ordIt) {
            return new Template(false, corpNo, wkNo, "", Lang.as("派工单号的订单序与一物一码订单序不一致"));
        }

        // 读取客户码绑定的信息
        EntityOne<QCMakeSNBindEntity> bindOne = EntityOne.open(handle, QCMakeSNBindEntity.class, qrcode);
        // A binding for this code without a work plan on the barcode is refused, so a code is
        // never bound twice.
        if (bindOne.isPresent()) {
            return new Template(false, corpNo, "", "", Lang.as("客户码已经被使用，不可以重复使用"));
        }

        // 获取用户的默认生产工序
        String stepCode = PieceDefaultStepCode.value(handle, user);
        if (Utils.isEmpty(stepCode)) {
            return new Template(false, corpNo, wkNo, "", Lang.as("请先前往【我的喜好】设置默认生产工序"));
        }

        // 取该派工单下已有工序的生产序列号最大序号加 1
        EntityMany<MakeSerialInfoEntity> many = EntityMany.open(handle, MakeSerialInfoEntity.class, where -> {
            where.eq("wk_no_", wkNo);
        });
        // The next sequence number is the highest It_ among this plan's serial rows that have a
        // step code, plus 1. Rows with It_ 1 and 2, plus It_ 5 with an empty step, give 3; with no
        // such rows the result is 1.
        int it = many.stream()//
                .filter(item -> Utils.isNotEmpty(item.getStep_code_()))//
                .mapToInt(MakeSerialInfoEntity::getIt_)//
                .max()//
                .orElse(0) + 1;

        // 生产序列号为: 派工单号.序号
        String serialNo = wkNo + "." + it;
        // If the serial row already exists, only its step and quantity are reset; a new row is
        // inserted, and the creation is logged only when none exists.
        EntityOne.open(handle, MakeSerialInfoEntity.class, serialNo).update(item -> {
            item.setStep_code_(stepCode);
            item.setNum_(1.0);
        }).orElseInsert(item -> {
            // 维护生产序列号信息
            item.setCorp_no_(corpNo);
            item.setWk_no_(wkNo);
            item.setMake_sn_(serialNo);
            item.setIt_(it);
            item.setStep_code_(stepCode);
            item.setNum_(1.0);
            // 日志记录
            String content = String.format("%s 使用贴码生产模式生成序列号 %s", //
                    userList.getName(handle.getUserCode()), serialNo);
            MakeLogs.生成.append(handle, serialNo, "", content);
        });

        // 维护客户码绑定关系
        bindOne.orElseInsert(item -> {
            item.setCorp_no_(corpNo);
            item.setWk_no_(wkNo);
            item.setMake_sn_(serialNo);
            item.setStep_code_(stepCode);
            item.setQrcode_(qrcode);
            item.setRepeat_(0);
            item.setInspect_(0);

            String msg = String.format("%s 贴码生产作业时增加了客户码 %s 与生产序列号 %s 的绑定", //
                    userList.getName(user), qrcode, serialNo);
            MakeLogs.绑码.append(handle, serialNo, qrcode, msg);
        });

        // 回写条码的派工单号
        entity.update(item -> {
            item.setWk_no_(wkNo);
        });
        return new Template(true, corpNo, wkNo, serialNo, Lang.as("生产客户码解析成功"));
    }

    /**
     * 如果找到 i. 就返回其后的内容, 否则返回空
     * 
     * @param url 示例: "https://www.demo-site.example/i.y1yuqorj"
     * @return y1yuqorj
     */
    public static String exchange(String url) {
        // Uses the first occurrence only; "abc/i.xyz" gives "xyz", and a string without "i." gives
        // "".
        int index = url.indexOf("i.");
        if (index != -1) {
            return url.substring(index + 2);
        }
        return "";
    }

    // test
    public static void main(String[] args) {
        // 示例：提取 i. 后的内容
        String urlString = "https://www.demo-site.example/i.y1yuqorj";
        System.out.println(exchange(urlString)); // 输出: y1yuqorj

        // 队列命名 device/auto/144001/14400117/A0001
        String url = "device/auto/144001/14400117/A0001";
        String[] split = url.split("/");
        if (split.length < 5) {
            System.err.println("不合法的队列长度");
            return;
        }
        String corpNo = split[2];
        System.out.println(corpNo);
        String userCode = split[3];
        System.out.println(userCode);
        String code = split[4];
        System.out.println(code);

        System.out.println("WK241203003.34".split("\\.").length);
    }
}
