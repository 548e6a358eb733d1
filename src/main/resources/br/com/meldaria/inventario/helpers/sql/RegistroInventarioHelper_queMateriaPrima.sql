-- Raw materials of finished product :CODPROD (control :CONTROLE). Production notes are TGFCAB rows
-- with TIPMOV 'F': their item with ATUALESTOQUE 1 is the finished product made, their items with
-- ATUALESTOQUE -1 the raw materials consumed. The note read is the latest (by DTNEG, then NUNOTA)
-- of company :CODEMP up to :DTNEG that made the product; each of its consumed items gives a row:
-- CODIGO, NUNOTA, QTDNEG and the register columns of the raw material (DTCONTAGEM is :DTNEG).
SELECT ITE.CODPROD AS CODIGO,
       ITE.NUNOTA,
       ITE.QTDNEG,
       CAB.CODEMP,
       ITE.CODLOCALORIG AS CODLOCAL,
       ITE.CONTROLE,
       CAST(:DTNEG AS DATE) AS DTCONTAGEM,
       PRO.REFERENCIA,
       EMP.RAZAOSOCIAL,
       EMP.NOMEFANTASIA,
       PRO.DESCRPROD,
       PRO.COMPLDESC,
       PRO.LOCALIZACAO,
       LOC.DESCRLOCAL,
       PRO.CODGRUPOPROD AS CODIGO_GRUPO,
       GRU.DESCRGRUPOPROD AS DESCRICAO_GRUPO,
       PRO.NCM AS CODFISIPI
  FROM TGFCAB CAB
 INNER JOIN TGFITE ITE ON ITE.NUNOTA = CAB.NUNOTA AND ITE.ATUALESTOQUE = -1
 INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD
 INNER JOIN TSIEMP EMP ON EMP.CODEMP = CAB.CODEMP
  LEFT JOIN TGFLOC LOC ON LOC.CODLOCAL = ITE.CODLOCALORIG
  LEFT JOIN TGFGRU GRU ON GRU.CODGRUPOPROD = PRO.CODGRUPOPROD
 WHERE CAB.NUNOTA = (SELECT MAX(PRD.NUNOTA)
                       FROM TGFCAB PRD
                      INNER JOIN TGFITE PA ON PA.NUNOTA = PRD.NUNOTA
                      WHERE PRD.TIPMOV = 'F'
                        AND PRD.CODEMP = :CODEMP
                        AND PA.CODPROD = :CODPROD
                        AND PA.CONTROLE = :CONTROLE
                        AND PA.ATUALESTOQUE = 1
                        AND PRD.DTNEG = (SELECT MAX(ULT.DTNEG)
                                           FROM TGFCAB ULT
                                          INNER JOIN TGFITE UPA ON UPA.NUNOTA = ULT.NUNOTA
                                          WHERE ULT.TIPMOV = 'F'
                                            AND ULT.CODEMP = :CODEMP
                                            AND UPA.CODPROD = :CODPROD
                                            AND UPA.CONTROLE = :CONTROLE
                                            AND UPA.ATUALESTOQUE = 1
                                            AND ULT.DTNEG <= :DTNEG))
 ORDER BY ITE.SEQUENCIA
