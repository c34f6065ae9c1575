.class public Lcom/example/sms/Paths;
.super Ljava/lang/Object;

# The message body reaches the upload only when the flag is set: a branch, a move and a call.
.method public static viaBranch(Landroid/telephony/SmsMessage;I)V
    .registers 4
    invoke-virtual {p0}, Landroid/telephony/SmsMessage;->getMessageBody()Ljava/lang/String;
    move-result-object v0
    if-eqz p1, :done
    move-object v1, v0
    invoke-static {v1}, Lcom/example/sms/SmsReceiver;->upload(Ljava/lang/String;)V
    :done
    return-void
.end method

# The register holding the body is overwritten with a constant before the upload.
.method public static overwritten(Landroid/telephony/SmsMessage;)V
    .registers 2
    invoke-virtual {p0}, Landroid/telephony/SmsMessage;->getMessageBody()Ljava/lang/String;
    move-result-object v0
    const-string v0, "ok"
    invoke-static {v0}, Lcom/example/sms/SmsReceiver;->upload(Ljava/lang/String;)V
    return-void
.end method
