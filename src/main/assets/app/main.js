// The page of the app: notes with attachments, the inbox of native captures, and the toolbar.
// Everything native goes through the LanrirexDevice bridge; native code answers through the
// window functions defined at the end.
"use strict";
(function () {
  var device = window.LanrirexDevice;
  var snapshot;
  var draft = [];

  function $(id) { return document.getElementById(id); }
  function newId() { return Date.now().toString(36) + "-" + Math.random().toString(36).slice(2); }
  function status(message) { $("status").textContent = message; }
  function notes() { return snapshot.privateContent.data.notes; }

  function load() {
    var text = device.loadState();
    try { snapshot = text ? JSON.parse(text) : null; } catch (error) { snapshot = null; }
    if (!snapshot) snapshot = { privateContent: { data: { notes: [], stacks: [] }, prefs: { artTheme: "watercolor" } } };
    if (!snapshot.privateContent.prefs) snapshot.privateContent.prefs = { artTheme: "watercolor" };
  }

  function save() {
    if (!device.saveState(JSON.stringify(snapshot))) { status("本地保存失败"); device.reportStorageError(); }
  }

  function attachmentView(attachment) {
    var view = document.createElement(/^video\//.test(attachment.type) ? "video" : "img");
    view.src = attachment.url;
    if (view.tagName === "VIDEO") view.controls = true; else view.alt = attachment.name;
    return view;
  }

  function button(label, click) {
    var view = document.createElement("button");
    view.textContent = label;
    view.addEventListener("click", click);
    return view;
  }

  function item(text, attachments, buttons) {
    var row = document.createElement("li");
    var body = document.createElement("p");
    body.textContent = text;
    row.appendChild(body);
    var list = document.createElement("div");
    list.className = "attachments";
    attachments.forEach(function (attachment) { list.appendChild(attachmentView(attachment)); });
    row.appendChild(list);
    buttons.forEach(function (view) { row.appendChild(view); });
    return row;
  }

  function packageOf(note) { return JSON.stringify({ format: "flonote/1", records: [note], stacks: [] }); }

  function renderDraft() {
    var list = $("draft");
    list.textContent = "";
    draft.forEach(function (attachment) { list.appendChild(attachmentView(attachment)); });
  }

  function renderNotes() {
    var list = $("notes");
    list.textContent = "";
    notes().forEach(function (note) {
      var buttons = [
        button("复制", function () { status(device.copyText(note.text) ? "已复制" : "复制失败"); }),
        button("分享", function () { device.shareText(note.text); }),
        button("保存灵感包", function () { if (!device.saveBundle(packageOf(note))) status("打包失败"); }),
        button("分享灵感包", function () { if (!device.shareBundle(packageOf(note))) status("打包失败"); }),
        button("删除", function () {
          snapshot.privateContent.data.notes = notes().filter(function (other) { return other !== note; });
          save(); renderNotes();
        })
      ];
      note.attachments.forEach(function (attachment, index) {
        if (/^image\//.test(attachment.type)) buttons.push(button("旋转", function () { rotate(note, index); }));
      });
      list.appendChild(item(note.text, note.attachments, buttons));
    });
  }

  function renderInbox() {
    var list = $("inbox");
    list.textContent = "";
    JSON.parse(device.getInbox()).forEach(function (entry) {
      list.appendChild(item(entry.text, entry.attachments, [button("收下", function () {
        notes().push({ id: newId(), text: entry.text, attachments: entry.attachments });
        save();
        device.ackInbox(entry.id);
        renderNotes(); renderInbox();
      })]));
    });
  }

  // Draws the image into a canvas, turned a quarter when rotate is set, and stores it as a PNG.
  function store(source, name, rotate, done) {
    var image = new Image();
    image.onload = function () {
      var canvas = document.createElement("canvas");
      canvas.width = rotate ? image.naturalHeight : image.naturalWidth;
      canvas.height = rotate ? image.naturalWidth : image.naturalHeight;
      var context = canvas.getContext("2d");
      if (rotate) { context.translate(canvas.width, 0); context.rotate(Math.PI / 2); }
      context.drawImage(image, 0, 0);
      var stored = device.saveEditedImage(canvas.toDataURL("image/png"), name);
      if (stored) done(JSON.parse(stored)); else status("图片保存失败");
    };
    image.onerror = function () { status("无法读取图片"); };
    image.src = source;
  }

  function rotate(note, index) {
    var old = note.attachments[index];
    store(old.url, old.name, true, function (attachment) {
      attachment.original = old.original || old;
      note.attachments[index] = attachment;
      save(); renderNotes();
    });
  }

  function applyTheme() {
    var theme = snapshot.privateContent.prefs.artTheme || "watercolor";
    document.body.setAttribute("data-theme", theme);
    $("theme").value = theme;
  }

  function quickLabel() { $("quick").textContent = device.quickCaptureEnabled() ? "关闭悬浮记录" : "悬浮记录"; }

  function markdown() {
    return notes().map(function (note) {
      return [note.text].concat(note.attachments.map(function (attachment) {
        return "![" + attachment.name + "](" + attachment.url + ")";
      })).join("\n\n");
    }).join("\n\n---\n\n") + "\n";
  }

  $("save").addEventListener("click", function () {
    var text = $("text").value;
    if (!text.trim() && !draft.length) { status("先记下一点内容"); return; }
    notes().push({ id: newId(), text: text, attachments: draft });
    draft = []; $("text").value = "";
    save(); renderDraft(); renderNotes(); status("已保存");
  });
  $("pick").addEventListener("click", function () { device.pickMedia(); });
  $("file").addEventListener("change", function () {
    Array.prototype.forEach.call($("file").files, function (file) {
      var reader = new FileReader();
      reader.onload = function () {
        store(reader.result, file.name, false, function (attachment) { draft.push(attachment); renderDraft(); });
      };
      reader.readAsDataURL(file);
    });
    $("file").value = "";
  });
  $("theme").addEventListener("change", function () {
    snapshot.privateContent.prefs.artTheme = $("theme").value;
    save(); applyTheme();
  });
  $("import").addEventListener("click", function () { device.importPackage(); });
  $("export").addEventListener("click", function () { if (!device.saveExport(markdown())) status("导出失败"); });
  $("print").addEventListener("click", function () { device.printPage(); });
  $("quick").addEventListener("click", function () { device.configureQuickCapture(); });

  window.flonoteReceiveMedia = function (attachments) { draft = draft.concat(attachments); renderDraft(); };
  window.flonoteImportPackage = function (data) {
    data.records.forEach(function (record) {
      notes().push({ id: newId(), text: record.text || "", attachments: record.attachments || [] });
    });
    save(); renderNotes();
  };
  window.flonoteRefreshInbox = renderInbox;
  window.flonoteNativeStatus = function (message) { status(message); quickLabel(); };
  window.flonoteNativeDrag = function (active) { $("drop").hidden = !active; };
  window.onLanrirexExportResult = function (state) {
    status({ saved: "已导出", cancelled: "已取消导出", failed: "导出失败" }[state] || state);
  };
  window.lanrirexFlush = save;
  // Nothing in the page takes the back key, so back leaves the app.
  window.lanrirexBack = function () { return false; };

  load(); applyTheme(); renderNotes(); renderInbox(); quickLabel();
})();
